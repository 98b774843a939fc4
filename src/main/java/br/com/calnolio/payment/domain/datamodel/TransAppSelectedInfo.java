/*
 * The chosen card app as onTransAppSelected receives it: brand, business model, AID, card label
 * and transaction type.
 */
package br.com.calnolio.payment.domain.datamodel;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class TransAppSelectedInfo {
    String brandName;
    PaymentBusinessModel paymentBusinessModel;
    String aid;
    String cardAppLabel;
    TransactionTypeInfo transactionTypeInfo;
}

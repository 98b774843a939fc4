/*
 * A transaction type given as a numeric id, a label and a credit or debit kind.
 */
package br.com.calnolio.payment.domain.datamodel;

import br.com.calnolio.payment.domain.enums.TransTypeEnum;
import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class TransactionTypeInfo {
    int id;
    String appLabel;
    TransTypeEnum transTypeEnum;
}

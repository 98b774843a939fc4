/*
 * Immutable record of one payment handed to PaymentListener.onOnlineProcessing: card data from
 * chip or tracks, amount, merchant, chip data, installments, capture and verification method, the
 * PIN block with its KSN, and the CVV. Lombok generates the getters and the builder.
 */
package br.com.calnolio.payment.domain.datamodel;

import br.com.calnolio.payment.domain.enums.AuthMethodEnum;
import br.com.calnolio.payment.domain.enums.TransTypeEnum;
import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class PaymentInfo {
    String cardPan;
    String cardSequenceNumber;
    String cardExpireDate;
    String cardHolderName;
    String cardTrack1Data;
    String cardTrack2Data;
    String cardTrack3Data;
    String amount;
    String merchantId;
    String transactionCurrencyCode;
    String iccRelatedData;
    String installmentsType;
    int installmentsCount;
    CardInfo.CaptureModeEnum cardEntryMode;
    AuthMethodEnum authMethodEnum;
    String ksn;
    String encryptedPin;
    TransTypeEnum transactionType;
    boolean isIccCard;
    String cvv;
}

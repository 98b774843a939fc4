/*
 * Callbacks the caller implements to steer one payment: card prompts, then app, installment, PIN
 * and CVV choices, then the online step and the final Result. Card removal comes from
 * InternalFlow.RemoveCardListener.
 */
package br.com.calnolio.payment.domain.interfaces;

import br.com.calnolio.payment.domain.datamodel.CandidateAppInfo;
import br.com.calnolio.payment.domain.datamodel.Installment;
import br.com.calnolio.payment.domain.datamodel.PaymentInfo;
import br.com.calnolio.payment.domain.datamodel.PaymentOnlineResult;
import br.com.calnolio.payment.domain.datamodel.PinLayoutConfig;
import br.com.calnolio.payment.domain.datamodel.Result;
import br.com.calnolio.payment.domain.datamodel.TransAppSelectedInfo;

import java.util.List;

public interface PaymentListener extends InternalFlow.RemoveCardListener {
    void onCardDetection();

    void onCardReTap();

    void onCardDetected(boolean icc);

    /**
     * Returns the index of the chosen app in the list, or -202 to cancel.
     */
    int onTransAppSelection(List<CandidateAppInfo> candidateAppInfoList);

    void onTransAppSelected(TransAppSelectedInfo transAppSelectedInfo);

    /**
     * May return null, which ExtInstallment reads as count 0 and type NONE.
     */
    Installment onInstallmentSelection();

    PinLayoutConfig onInsertPassword(boolean isPinOffline, int remainingPinTries, boolean supportCustomAsteriskPosition);

    /**
     * The tests end the payment on a blank or a non-digit answer.
     */
    String onCvvInsertion();

    PaymentOnlineResult onOnlineProcessing(PaymentInfo paymentInfo);

    void onResult(Result result);
}

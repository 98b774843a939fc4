/*
 * Receives detectCard's outcome: the detected card's capture mode, or an error Result.
 */
package br.com.calnolio.payment.domain.interfaces;

import br.com.calnolio.payment.domain.datamodel.CardInfo;
import br.com.calnolio.payment.domain.datamodel.Result;

public interface DetectCardListener {
    void onCardDetected(CardInfo.CaptureModeEnum captureMode);

    void onError(Result result);
}

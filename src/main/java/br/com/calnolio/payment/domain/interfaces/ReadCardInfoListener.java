/*
 * Receives readCardInfo's steps: a reading notice, then the CardInfo or an error Result, and the
 * inherited removal callbacks.
 */
package br.com.calnolio.payment.domain.interfaces;

import br.com.calnolio.payment.domain.datamodel.CardInfo;
import br.com.calnolio.payment.domain.datamodel.Result;

public interface ReadCardInfoListener extends InternalFlow.RemoveCardListener {
    void onCardInfo(CardInfo cardInfo);

    void onError(Result result);

    void onCardReading();
}

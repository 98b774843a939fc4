/*
 * Reports how one print job ended: printed, or an error Result.
 */
package br.com.calnolio.payment.domain.interfaces;

import br.com.calnolio.payment.domain.datamodel.Result;

public interface PrintCallback {
    void onPrinted();

    void onError(Result result);
}

/*
 * Adds a no-card notice to the inherited removal prompt and removal notice.
 */
package br.com.calnolio.payment.domain.interfaces;

public interface RemoveCardListener extends InternalFlow.RemoveCardListener {
    void noCardInserted();
}

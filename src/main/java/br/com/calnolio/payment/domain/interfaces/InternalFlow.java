/*
 * Nests the removal prompt and removal notice that three listener interfaces extend.
 */
package br.com.calnolio.payment.domain.interfaces;

public interface InternalFlow {

    interface RemoveCardListener {
        void onRemoveCard();

        void onCardRemoved();
    }
}

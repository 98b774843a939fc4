/*
 * Takes the PIN screen's display steps: show the layout or its container, add or erase one digit
 * mark, and remove the PIN data.
 */
package br.com.calnolio.payment.domain.pin;

import br.com.calnolio.payment.domain.datamodel.PinLayoutConfig;

/**
 * The caller's PIN screen.
 */
public interface PinLayoutHandler {
    void showPinData(PinLayoutConfig pinLayoutConfig, boolean handleFullscreen);

    void showPinContainer();

    void incrementPinData();

    void erasePinData();

    void removePinData();
}

/*
 * Lets callers check for printing support and print a PrinterBuffer, with the outcome sent to a
 * PrintCallback.
 */
package br.com.calnolio.payment.domain.interfaces.device;

import br.com.calnolio.payment.domain.datamodel.PrinterBuffer;
import br.com.calnolio.payment.domain.interfaces.PrintCallback;

public interface PrinterApi {
    boolean hasPrinterSupport();

    void print(PrinterBuffer printerBuffer, PrintCallback printCallback);
}

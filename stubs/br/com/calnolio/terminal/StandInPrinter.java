/*
 * Stand-in for the terminal's printer (a device): it prints the buffer's lines to a stream and
 * reports to the PrintCallback.
 */
package br.com.calnolio.terminal;

import br.com.calnolio.payment.domain.datamodel.PrinterBuffer;
import br.com.calnolio.payment.domain.interfaces.PrintCallback;
import br.com.calnolio.payment.domain.interfaces.device.PrinterApi;

import java.io.PrintStream;

public class StandInPrinter implements PrinterApi {

    private final PrintStream paper;

    public StandInPrinter(PrintStream paper) {
        this.paper = paper;
    }

    @Override
    public boolean hasPrinterSupport() {
        return true;
    }

    @Override
    public void print(PrinterBuffer printerBuffer, PrintCallback printCallback) {
        printerBuffer.getLines().forEach(paper::println);
        printCallback.onPrinted();
    }
}

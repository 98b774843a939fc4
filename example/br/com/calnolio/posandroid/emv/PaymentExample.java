/*
 * Runs a chip payment, a stripe payment and a receipt print on the br.com.calnolio.terminal
 * classes. main wires a PosAndroidWrapper to the kernel, a StandInPrinter on System.out and
 * Listener, loads the AIDs and the brand table, then presents each card and pays. Listener answers
 * the wrapper's prompts, and PinScreen echoes the PIN pad to the console. The static kernel and
 * cardRemoved link them: Listener pulls the card from the kernel when asked, and its onCardRemoved
 * releases the permit that main waits on before the next step.
 */
package br.com.calnolio.posandroid.emv;

import br.com.calnolio.payment.domain.datamodel.BrandData;
import br.com.calnolio.payment.domain.datamodel.CandidateAppInfo;
import br.com.calnolio.payment.domain.datamodel.CardInfo.CaptureModeEnum;
import br.com.calnolio.payment.domain.datamodel.Installment;
import br.com.calnolio.payment.domain.datamodel.KeyTableInfo;
import br.com.calnolio.payment.domain.datamodel.PaymentInfo;
import br.com.calnolio.payment.domain.datamodel.PaymentOnlineResult;
import br.com.calnolio.payment.domain.datamodel.PinLayoutConfig;
import br.com.calnolio.payment.domain.datamodel.PrinterBuffer;
import br.com.calnolio.payment.domain.datamodel.Result;
import br.com.calnolio.payment.domain.datamodel.TerminalInfo;
import br.com.calnolio.payment.domain.datamodel.TransAppSelectedInfo;
import br.com.calnolio.payment.domain.enums.TransTypeEnum;
import br.com.calnolio.payment.domain.interfaces.PaymentListener;
import br.com.calnolio.payment.domain.interfaces.PrintCallback;
import br.com.calnolio.payment.domain.interfaces.RemoveCardListener;
import br.com.calnolio.payment.domain.pin.PinLayoutHandler;
import br.com.calnolio.terminal.SimulatedCard;
import br.com.calnolio.terminal.StandInKernel;
import br.com.calnolio.terminal.StandInPrinter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

/**
 * The caller's side of the library, run against the stand-in terminal in stubs/: a chip payment
 * with online PIN, a magstripe payment from tracks, and a printed receipt.
 */
public class PaymentExample {

    /**
     * Static so that Listener.onRemoveCard reaches the same kernel that main presents cards to.
     */
    static final StandInKernel kernel = new StandInKernel(false);
    /**
     * Starts with no permits, so each acquire in main blocks until onCardRemoved releases one.
     */
    static final Semaphore cardRemoved = new Semaphore(0);

    public static void main(String[] args) throws Exception {
        PosAndroidWrapper wrapper = new PosAndroidWrapper(new PinScreen());
        wrapper.setPaymentApi(kernel);
        wrapper.setPrinterApi(new StandInPrinter(System.out));
        Listener listener = new Listener();
        wrapper.setPaymentListener(listener);
        // Four AIDs and no CAPKs; the chip card below offers two of these AIDs.
        wrapper.loadTables(new KeyTableInfo(List.of("A0000000031010", "A0000000032010", "A0000000041010", "A0000000043060"), List.of()));
        // Each brand name must equal a BrandInfo.Brand constant name, since brands are matched on
        // that string. Each transTypeId must be a decimal string, because it is parsed with toInt
        // when an app matches. The app lists are ArrayLists because the field is a MutableList,
        // and a List.of result refuses changes. Only the second brand adds the ICC tag 9F6E, which
        // the chip card carries.
        wrapper.init(new TerminalInfo("000000012345", false, List.of(
                new BrandData("VISA", "ACQUIRER", new ArrayList<>(List.of(
                        new CandidateAppInfo("A0000000031010", "Credito", TransTypeEnum.CREDIT, "1", false, true),
                        new CandidateAppInfo("A0000000032010", "Debito", TransTypeEnum.DEBIT, "2", true, false)))),
                new BrandData("MASTERCARD", "ACQUIRER", new ArrayList<>(List.of(
                        new CandidateAppInfo("A0000000041010", "Credito", TransTypeEnum.CREDIT, "1", false, false),
                        new CandidateAppInfo("A0000000043060", "Debito", TransTypeEnum.DEBIT, "2", true, false))),
                        new String[]{"9F6E"}))));

        System.out.println("== Chip payment, debit, online PIN");
        // Both apps share the RID A000000004; getBrand resolves A0000000043060 to the DEBIT entry
        // above and A0000000041010 to CREDIT.
        kernel.present(SimulatedCard.chip(CaptureModeEnum.ICC, Map.ofEntries(
                        Map.entry("5A", "5413330089600010"), Map.entry("5F24", "301231"), Map.entry("5F34", "01"),
                        Map.entry("57", "5413330089600010D30122010000000000F"), Map.entry("5F20", "54455354204341524420"),
                        Map.entry("82", "1980"), Map.entry("95", "0000008000"), Map.entry("9F10", "0110A00003220000000000000000000000FF"),
                        Map.entry("9F26", "8E19A5E2B3C41D7F"), Map.entry("9F27", "80"), Map.entry("9F36", "0042"),
                        Map.entry("9F34", "420300"), Map.entry("9F6E", "20700000")),
                new CandidateAppInfo("A0000000041010", "MASTERCARD"), new CandidateAppInfo("A0000000043060", "MAESTRO")));
        // Queued before paying, for the PIN of the DEBIT entry, which has isPinRequired set.
        kernel.typeKeys("1234E");
        // A null installment leaves the choice to the listener; for DEBIT the tests expect no
        // prompt, count 0 and type NONE.
        wrapper.pay(2500, TransTypeEnum.DEBIT, null);
        cardRemoved.acquire();

        System.out.println("== Magstripe payment, credit, from tracks");
        // Track 2 parses to PAN 4761739001010010, expiry 3012 and service code 101, and track 1
        // adds the name CARDHOLDER/TEST. The null third entry is still needed, because
        // parseAndValidateTracks rejects arrays shorter than three.
        String[] tracks = {"%B4761739001010010^CARDHOLDER/TEST^30121010000000000000?",
                ";4761739001010010=30121010000000000000?", null};
        kernel.present(SimulatedCard.magnetic(tracks));
        // Service code 101 counts as neither chip nor PIN-required in the service-code tests.
        wrapper.payWithTracks(4990, TransTypeEnum.CREDIT, null, tracks);
        // Listener is also the RemoveCardListener, so noCardInserted and the removal callbacks
        // reach one object.
        wrapper.handleRemoveCard(listener);
        cardRemoved.acquire();

        System.out.println("== Receipt, printer support: " + wrapper.hasPrinterSupport());
        wrapper.print(new PrinterBuffer(List.of("MERCHANT 000000012345", "CREDIT 3x  R$ 49,90", "APPROVED")), new PrintCallback() {
            @Override
            public void onPrinted() {
                System.out.println("printed");
            }

            @Override
            public void onError(Result result) {
                System.out.println("print error " + result);
            }
        });
        wrapper.finish();
        // The card removal handler keeps a worker thread that would hold the JVM open.
        System.exit(0);
    }

    /**
     * Both interfaces extend InternalFlow.RemoveCardListener, so one onRemoveCard and one
     * onCardRemoved serve both the payment and handleRemoveCard.
     */
    static class Listener implements PaymentListener, RemoveCardListener {
        @Override
        public void noCardInserted() {
            System.out.println("no card inserted");
        }

        @Override
        public void onCardDetection() {
            System.out.println("insert the card");
        }

        @Override
        public void onCardReTap() {
            System.out.println("tap the card again");
        }

        @Override
        public void onCardDetected(boolean icc) {
            System.out.println("card detected, chip: " + icc);
        }

        @Override
        public int onTransAppSelection(List<CandidateAppInfo> candidateAppInfoList) {
            System.out.println("choosing the first of " + candidateAppInfoList.size() + " apps");
            // Index 0 takes the first app offered; per the tests, -202 cancels and an index past
            // the list ends with -2/-207.
            return 0;
        }

        @Override
        public void onTransAppSelected(TransAppSelectedInfo transAppSelectedInfo) {
            System.out.println("app selected: " + transAppSelectedInfo);
        }

        @Override
        public Installment onInstallmentSelection() {
            // Every prompt gets three payments of type MERCHANT; the tests show a prompt for
            // credit but none for debit.
            return new Installment(3, "MERCHANT");
        }

        @Override
        public PinLayoutConfig onInsertPassword(boolean isPinOffline, int remainingPinTries, boolean supportCustomAsteriskPosition) {
            System.out.println("enter the PIN");
            return null;
        }

        @Override
        public String onCvvInsertion() {
            System.out.println("CVV asked");
            // The tests reject a blank CVV with -2/-205 and a non-digit one with -2/-206.
            return "123";
        }

        @Override
        public PaymentOnlineResult onOnlineProcessing(PaymentInfo paymentInfo) {
            System.out.println("online: " + paymentInfo);
            // Approves every online request with code 00; the tests expect -6/0 for DENIED, -8/0
            // for FAILED and -2/-209 for null.
            return new PaymentOnlineResult(PaymentOnlineResult.OnlineResult.APPROVED, "00");
        }

        @Override
        public void onResult(Result result) {
            System.out.println("result: " + result);
        }

        @Override
        public void onRemoveCard() {
            System.out.println("remove the card");
            // Takes the card out of the kernel; in the tests kernel.remove() is followed by the
            // card-removed callback, which here frees main.
            kernel.remove();
        }

        @Override
        public void onCardRemoved() {
            System.out.println("card removed");
            cardRemoved.release();
        }
    }

    static class PinScreen implements PinLayoutHandler {
        @Override
        public void showPinData(PinLayoutConfig pinLayoutConfig, boolean handleFullscreen) {
            System.out.println("PIN screen shown");
        }

        @Override
        public void showPinContainer() {
            System.out.println("PIN container shown");
        }

        @Override
        public void incrementPinData() {
            // No newline, so the digits show as one row of asterisks.
            System.out.print("*");
        }

        @Override
        public void erasePinData() {
            System.out.print("\b");
        }

        @Override
        public void removePinData() {
            System.out.println(" PIN cleared");
        }
    }
}

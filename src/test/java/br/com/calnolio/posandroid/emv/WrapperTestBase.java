/*
 * Builds the fixture every wrapper test starts from: a new PosAndroidWrapper joined to a
 * StandInKernel and to a printer that writes into a byte buffer, with loaded AIDs and a terminal
 * table of two brands. The Recorder stands in for every listener the wrapper calls. It appends one
 * string per callback to a thread-safe list that tests poll with await, and it answers with values
 * the test can preset. A test can call connect again to swap the kernel and AID list; the Recorder
 * and paper buffer are kept, so events carry over unless cleared. After each test, removeCallbacks
 * is called on whichever wrapper is current.
 */
package br.com.calnolio.posandroid.emv;

import br.com.calnolio.payment.domain.datamodel.BrandData;
import br.com.calnolio.payment.domain.datamodel.CandidateAppInfo;
import br.com.calnolio.payment.domain.datamodel.CardInfo;
import br.com.calnolio.payment.domain.datamodel.Installment;
import br.com.calnolio.payment.domain.datamodel.KeyTableInfo;
import br.com.calnolio.payment.domain.datamodel.PaymentInfo;
import br.com.calnolio.payment.domain.datamodel.PaymentOnlineResult;
import br.com.calnolio.payment.domain.datamodel.PinLayoutConfig;
import br.com.calnolio.payment.domain.datamodel.Result;
import br.com.calnolio.payment.domain.datamodel.TerminalInfo;
import br.com.calnolio.payment.domain.datamodel.TransAppSelectedInfo;
import br.com.calnolio.payment.domain.interfaces.DetectCardListener;
import br.com.calnolio.payment.domain.interfaces.PaymentListener;
import br.com.calnolio.payment.domain.interfaces.PrintCallback;
import br.com.calnolio.payment.domain.interfaces.ReadCardInfoListener;
import br.com.calnolio.payment.domain.interfaces.RemoveCardListener;
import br.com.calnolio.payment.domain.pin.PinLayoutHandler;
import br.com.calnolio.terminal.SimulatedCard;
import br.com.calnolio.terminal.StandInKernel;
import br.com.calnolio.terminal.StandInPrinter;
import org.junit.jupiter.api.AfterEach;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static br.com.calnolio.payment.domain.enums.TransTypeEnum.CREDIT;
import static br.com.calnolio.payment.domain.enums.TransTypeEnum.DEBIT;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * Joins the wrapper to the stand-in terminal as the example does, with a brand table of VISA and
 * MASTERCARD, each with a credit and a debit app.
 */
abstract class WrapperTestBase {

    static final String MC_CREDIT = "A0000000041010";
    static final String MC_DEBIT = "A0000000043060";
    static final String VISA_TRACK1 = "%B4761739001010010^CARDHOLDER/TEST^30121010000000000000?";
    static final String VISA_TRACK2 = ";4761739001010010=30121010000000000000?";

    /**
     * One Recorder serves every connect call in a test, which is why tests clear its events
     * between runs.
     */
    final Recorder rec = new Recorder();
    /**
     * The printer's PrintStream flushes automatically, so the buffer holds the text as soon as
     * print returns.
     */
    final ByteArrayOutputStream paper = new ByteArrayOutputStream();
    StandInKernel kernel;
    PosAndroidWrapper wrapper;

    /**
     * JUnit Jupiter creates a new instance for each test method by default, so each test gets a
     * fresh kernel, KSN counter and wrapper.
     */
    WrapperTestBase() {
        connect(new StandInKernel(false), List.of("A0000000031010", "A0000000032010", MC_CREDIT, MC_DEBIT));
    }

    /**
     * The AID list given here decides which card apps the kernel offers as candidates; the key
     * table is given no CAPKs.
     */
    void connect(StandInKernel kernel, List<String> aids) {
        this.kernel = kernel;
        wrapper = new PosAndroidWrapper(rec);
        wrapper.setPaymentApi(kernel);
        wrapper.setPrinterApi(new StandInPrinter(new PrintStream(paper, true)));
        wrapper.setPaymentListener(rec);
        wrapper.loadTables(new KeyTableInfo(aids, List.of()));
        // Each brand lists a credit and a debit app; the labels tests see on the selected app,
        // such as "Debito MC", come from this table and not from the card.
        wrapper.init(new TerminalInfo("M1", false, List.of(
                new BrandData("VISA", "ACQUIRER", new ArrayList<>(List.of(
                        new CandidateAppInfo("A0000000032010", "Debito", DEBIT, "2", true, false),
                        new CandidateAppInfo("A0000000031010", "Credito", CREDIT, "1", false, true)))),
                new BrandData("MASTERCARD", "SUB_ACQUIRER", new ArrayList<>(List.of(
                        new CandidateAppInfo(MC_CREDIT, "Credito MC", CREDIT, "3", false, false),
                        new CandidateAppInfo(MC_DEBIT, "Debito MC", DEBIT, "4", true, false))),
                        new String[]{"9F6E"}, new String[]{"9F7C"}))));
    }

    @AfterEach
    void stopRemovalPolling() {
        wrapper.removeCallbacks();
    }

    /**
     * A HashMap copy is returned because Map.of is immutable, and tests put and remove tags. The
     * default 9F34 of 1F gives 0x1F after masking, so the kernel asks for no PIN.
     */
    static Map<String, String> chipTags() {
        return new HashMap<>(Map.of("5A", "5413330089600010", "5F24", "301231", "57", "5413330089600010D3012201000000000F",
                "5F20", "5445535420434152442020", "5F34", "01", "9F34", "1F0302", "9F26", "8E19A5E2B3C41D7F",
                "9F6E", "20700000", "9F7C", "0102"));
    }

    /**
     * Each AID becomes a card app labelled "APP " followed by the AID.
     */
    static SimulatedCard chip(Map<String, String> tags, String... aids) {
        return SimulatedCard.chip(CardInfo.CaptureModeEnum.ICC, tags,
                List.of(aids).stream().map(aid -> new CandidateAppInfo(aid, "APP " + aid)).toArray(CandidateAppInfo[]::new));
    }

    /**
     * Wraps InterruptedException in an unchecked exception so callers and loops need no throws
     * clause.
     */
    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Plays every part the caller hands in, records what each receives as an event and answers
     * with the values a test sets.
     */
    static class Recorder implements PaymentListener, ReadCardInfoListener, RemoveCardListener, DetectCardListener,
            PrintCallback, PinLayoutHandler {
        /**
         * A CopyOnWriteArrayList because callbacks arrive on the kernel thread while the test
         * thread reads and polls the list.
         */
        final List<String> events = new CopyOnWriteArrayList<>();
        /**
         * Returned as the index into the offered candidates; it stays 0 unless a test sets it.
         */
        int appIndex;
        Installment installment;
        String cvv = "123";
        /**
         * The kernel maps APPROVED to result code 0, DENIED to -6 and anything else, including
         * null, to -8.
         */
        PaymentOnlineResult online = new PaymentOnlineResult(PaymentOnlineResult.OnlineResult.APPROVED, "00");
        /**
         * Null by default; the PIN test sets it to get the custom layout path.
         */
        PinLayoutConfig pinLayoutConfig;
        Runnable onSelected = () -> { };
        Runnable onOnline = () -> { };
        /**
         * volatile fields, because the kernel thread writes them while the test thread reads them.
         */
        volatile PaymentInfo paymentInfo;
        volatile TransAppSelectedInfo selected;
        volatile List<CandidateAppInfo> offered;
        volatile CardInfo cardInfo;

        /**
         * Polls every 10 ms for up to 10 s, then fails with the events seen so far. Because it
         * searches the whole list, an event left over from an earlier run satisfies it at once.
         */
        void await(String event) {
            for (long end = System.currentTimeMillis() + 10_000; !events.contains(event); pause(10)) {
                if (System.currentTimeMillis() > end) {
                    fail("no " + event + " in " + events);
                }
            }
        }

        public void onCardDetection() {
            events.add("insertCard");
        }

        public void onCardReTap() {
            events.add("reTap");
        }

        public void onCardDetected(boolean icc) {
            events.add("detected " + icc);
        }

        /**
         * Stays null when the wrapper never asks for a choice, such as when only one app is a
         * candidate.
         */
        public int onTransAppSelection(List<CandidateAppInfo> candidateAppInfoList) {
            offered = candidateAppInfoList;
            return appIndex;
        }

        public void onTransAppSelected(TransAppSelectedInfo transAppSelectedInfo) {
            selected = transAppSelectedInfo;
            onSelected.run();
        }

        public Installment onInstallmentSelection() {
            events.add("installment?");
            return installment;
        }

        public PinLayoutConfig onInsertPassword(boolean isPinOffline, int remainingPinTries, boolean supportCustomAsteriskPosition) {
            events.add("pin?");
            return pinLayoutConfig;
        }

        public String onCvvInsertion() {
            events.add("cvv?");
            return cvv;
        }

        public PaymentOnlineResult onOnlineProcessing(PaymentInfo paymentInfo) {
            this.paymentInfo = paymentInfo;
            onOnline.run();
            return online;
        }

        /**
         * Results and errors share the code/category format but differ in prefix, so tests can
         * tell them apart.
         */
        public void onResult(Result result) {
            events.add("result " + result.getResultCode() + "/" + result.getCategoryCode());
        }

        public void onRemoveCard() {
            events.add("removeCard");
        }

        public void onCardRemoved() {
            events.add("cardRemoved");
        }

        public void noCardInserted() {
            events.add("noCard");
        }

        public void onCardInfo(CardInfo cardInfo) {
            this.cardInfo = cardInfo;
            events.add("cardInfo");
        }

        public void onError(Result result) {
            events.add("error " + result.getResultCode() + "/" + result.getCategoryCode());
        }

        public void onCardReading() {
            events.add("reading");
        }

        /**
         * This overload records the capture mode name, such as "detected MAG", while the boolean
         * overload above records "detected true" or "detected false".
         */
        public void onCardDetected(CardInfo.CaptureModeEnum captureMode) {
            events.add("detected " + captureMode);
        }

        public void onPrinted() {
            events.add("printed");
        }

        /**
         * Only the fullscreen flag is recorded; the PIN test expects true on the default layout
         * and false on the custom one.
         */
        public void showPinData(PinLayoutConfig pinLayoutConfig, boolean handleFullscreen) {
            events.add("pinData " + handleFullscreen);
        }

        public void showPinContainer() {
            events.add("pinContainer");
        }

        public void incrementPinData() {
            events.add("+");
        }

        public void erasePinData() {
            events.add("-");
        }

        public void removePinData() {
            events.add("clear");
        }
    }
}

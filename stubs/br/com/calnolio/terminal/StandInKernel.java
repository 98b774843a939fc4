/*
 * Stand-in for the terminal's EMV kernel and PIN pad (a device these machines lack). Flows run on
 * the kernel's own thread against the SimulatedCard that a test or the example presents; the PIN
 * comes from the keys typed with typeKeys (digits, B for backspace, C to clear, E to enter) and is
 * sent as an ISO 9564 format 0 block under a fixed TDES test key, with a stepping KSN counter but
 * no DUKPT key derivation.
 */
package br.com.calnolio.terminal;

import br.com.calnolio.payment.domain.datamodel.CandidateAppInfo;
import br.com.calnolio.payment.domain.datamodel.CardInfo;
import br.com.calnolio.payment.domain.datamodel.CardInfo.CaptureModeEnum;
import br.com.calnolio.payment.domain.datamodel.PaymentOnlineResult;
import br.com.calnolio.payment.domain.datamodel.PinCryptInfo;
import br.com.calnolio.payment.domain.datamodel.PinLayoutConfig;
import br.com.calnolio.payment.domain.datamodel.Result;
import br.com.calnolio.payment.domain.datamodel.TerminalInfo;
import br.com.calnolio.payment.domain.enums.AuthMethodEnum;
import br.com.calnolio.payment.domain.exception.PalException;
import br.com.calnolio.payment.domain.interfaces.DetectCardListener;
import br.com.calnolio.payment.domain.interfaces.PaymentApi;
import br.com.calnolio.payment.domain.interfaces.ReadCardInfoListener;
import br.com.calnolio.payment.domain.utils.Utils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadLocalRandom;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class StandInKernel implements PaymentApi {

    private static final HexFormat HEX = HexFormat.of().withUpperCase();
    private static final String PIN_KEY = "0123456789ABCDEFFEDCBA9876543210";
    // The terminal's own data: other amount, country (Brazil), capabilities and terminal type.
    private static final Map<String, String> TERMINAL_TAGS = Map.of("9F03", "000000000000", "9F1A", "0076",
            "9F33", "E0F0C8", "9F35", "22");

    private final ExecutorService kernelThread = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "kernel");
        thread.setDaemon(true);
        return thread;
    });
    private final BlockingQueue<Character> keys = new LinkedBlockingQueue<>();
    private final List<String> aids = new ArrayList<>();
    private final List<String> capks = new ArrayList<>();
    private final boolean customAsteriskSupported;
    private EmvCallback callback;
    private volatile SimulatedCard card;
    private volatile Map<String, String> tags = Map.of();
    private volatile boolean defaultPinLayout = true;
    private volatile PinLayoutConfig pinLayoutConfig;
    private int flow;
    private int ksnCounter;

    public StandInKernel(boolean customAsteriskSupported) {
        this.customAsteriskSupported = customAsteriskSupported;
    }

    public synchronized void present(SimulatedCard card) {
        this.card = card;
        notifyAll();
    }

    public void remove() {
        card = null;
    }

    public void typeKeys(String typed) {
        typed.chars().forEach(key -> keys.add((char) key));
    }

    @Override
    public void setCallback(EmvCallback callback) {
        this.callback = callback;
    }

    @Override
    public void setTerminalInfo(TerminalInfo terminalInfo) {
        // The stand-in takes its AIDs from addAidList and needs nothing else of the terminal.
    }

    @Override
    public boolean isPedCustomAsteriskSupported() {
        return customAsteriskSupported;
    }

    @Override
    public void resetControlVars() {
        tags = Map.of();
        defaultPinLayout = true;
        pinLayoutConfig = null;
    }

    @Override
    public void process() {
        int flow = startFlow();
        kernelThread.execute(() -> {
            try {
                pay(flow);
            } catch (PalException e) {
                if (isRunning(flow)) {
                    callback.onResult(resultOf(e));
                }
            }
        });
    }

    @Override
    public void readCardInfo(ReadCardInfoListener readCardInfoListener) {
        int flow = startFlow();
        kernelThread.execute(() -> {
            SimulatedCard card = awaitCard(flow);
            if (card == null) {
                return;
            }
            readCardInfoListener.onCardReading();
            try {
                CardInfo cardInfo = cardInfoOf(card);
                if (isRunning(flow)) {
                    readCardInfoListener.onCardInfo(cardInfo);
                }
            } catch (PalException e) {
                readCardInfoListener.onError(resultOf(e));
            }
        });
    }

    @Override
    public void detectCard(DetectCardListener detectCardListener, boolean validateCard) {
        int flow = startFlow();
        kernelThread.execute(() -> {
            SimulatedCard card = awaitCard(flow);
            if (card == null) {
                return;
            }
            try {
                if (validateCard) {
                    cardInfoOf(card);
                }
                detectCardListener.onCardDetected(card.mode());
            } catch (PalException e) {
                detectCardListener.onError(resultOf(e));
            }
        });
    }

    @Override
    public void cancelCardRead() {
        startFlow();
    }

    @Override
    public void stopProcess() {
        startFlow();
    }

    @Override
    public synchronized void addAidList(List<String> aidList) {
        aids.addAll(aidList);
    }

    @Override
    public synchronized void addCapkList(List<String> capkList) {
        capks.addAll(capkList);
    }

    @Override
    public boolean isCardInserted() {
        return card != null;
    }

    @Override
    public void setPinDefaultLayoutUsage(boolean isDefaultLayoutUsage) {
        defaultPinLayout = isDefaultLayoutUsage;
    }

    @Override
    public void setPinDefaultLayoutUsage(boolean isDefaultLayoutUsage, PinLayoutConfig pinLayoutConfig) {
        defaultPinLayout = isDefaultLayoutUsage;
        this.pinLayoutConfig = pinLayoutConfig;
    }

    @Override
    public String[] getPinDukptEncryption(String pan) {
        if (defaultPinLayout) {
            callback.showDefaultPinLayout(pinLayoutConfig, true);
        } else {
            callback.showPinContainer();
        }
        StringBuilder pin = new StringBuilder();
        for (char key = nextKey(); key != 'E' || pin.length() < 4; key = nextKey()) {
            if (Character.isDigit(key) && pin.length() < 12) {
                pin.append(key);
                callback.incrementPinData();
            } else if (key == 'B' && pin.length() > 0) {
                pin.setLength(pin.length() - 1);
                callback.erasePinData();
            } else if (key == 'C') {
                pin.setLength(0);
                callback.removePinData();
            }
        }
        String ksn;
        synchronized (this) {
            ksn = String.format("FFFF9876543210E%05X", ++ksnCounter);
        }
        return new String[]{ksn, encryptPinBlock(pin.toString(), Utils.removePaddingFromPan(pan))};
    }

    @Override
    public String getTLVByEmvTag(String tag) throws PalException {
        String value = tags.get(tag);
        if (value == null) {
            throw new PalException(-3, -35);
        }
        return value;
    }

    @Override
    public synchronized void finish() {
        flow++;
        notifyAll();
        card = null;
        tags = Map.of();
        aids.clear();
        capks.clear();
        keys.clear();
        callback = null;
    }

    private void pay(int flow) throws PalException {
        int amount = callback.inputAmount();
        SimulatedCard card = awaitCard(flow);
        if (card == null) {
            return;
        }
        callback.cardInsertedOrSwiped(card.mode() != CaptureModeEnum.MAG);
        if (card.mode() == CaptureModeEnum.MAG) {
            callback.onMagFlow(card.tracks());
            return;
        }
        List<CandidateAppInfo> candidates = new ArrayList<>();
        for (CandidateAppInfo app : card.apps()) {
            if (aids.stream().anyMatch(app.getAid()::startsWith)) {
                candidates.add(new CandidateAppInfo(app.getAid(), app.getAppLabel()));
            }
        }
        CandidateAppInfo app = candidates.get(callback.appSel(candidates.toArray(new CandidateAppInfo[0])));

        Map<String, String> selected = new HashMap<>(card.tags());
        selected.putAll(TERMINAL_TAGS);
        selected.put("4F", app.getAid());
        selected.put("84", app.getAid());
        selected.put("50", HEX.formatHex(app.getAppLabel().getBytes(StandardCharsets.ISO_8859_1)));
        selected.put("5F2A", "0986");
        selected.put("9A", LocalDate.now().format(DateTimeFormatter.ofPattern("yyMMdd")));
        selected.put("9C", "00");
        selected.put("9F37", String.format("%08X", ThreadLocalRandom.current().nextInt()));
        tags = selected;
        String pan = selected.get("5A");
        if (!callback.checkApplicationSelection(app.getAid(), pan, app.getAppLabel()) || !isRunning(flow)) {
            return;
        }
        if (amount == 0) {
            amount = callback.inputAmount();
        }
        // Still no amount: stopPayment woke the wait.
        if (amount == 0 || !isRunning(flow)) {
            return;
        }
        selected.put("9F02", String.format("%012d", amount));

        // The card's CVM results name the method performed; 02 is enciphered PIN online.
        boolean onlinePin = (Integer.parseInt(selected.getOrDefault("9F34", "00").substring(0, 2), 16) & 0x3F) == 0x02;
        String[] pinData = {null, null};
        if (onlinePin) {
            callback.insertPassword(false, -1);
            pinData = getPinDukptEncryption(pan);
        }
        if (!isRunning(flow)) {
            return;
        }
        PaymentOnlineResult online = callback.onlineProc(new PinCryptInfo(card.mode(),
                onlinePin ? AuthMethodEnum.ONLINE : AuthMethodEnum.NONE, pinData[0], pinData[1]));
        if (isRunning(flow)) {
            PaymentOnlineResult.OnlineResult outcome = online == null ? null : online.getOnlineResult();
            callback.onResult(Result.builder()
                    .resultCode(outcome == PaymentOnlineResult.OnlineResult.APPROVED ? 0
                            : outcome == PaymentOnlineResult.OnlineResult.DENIED ? -6 : -8)
                    .message(online == null ? null : online.getResultCode())
                    .build());
        }
    }

    private CardInfo cardInfoOf(SimulatedCard card) throws PalException {
        if (card.mode() == CaptureModeEnum.MAG) {
            String[] trackInfo = Utils.parseAndValidateTracks(card.tracks());
            return new CardInfo(card.mode(), trackInfo[0], trackInfo[2], trackInfo[1]);
        }
        String pan = card.tags().get("5A");
        if (pan == null) {
            throw new PalException(-4, -40, card.mode().name());
        }
        String name = card.tags().get("5F20");
        return new CardInfo(card.mode(), Utils.removePaddingFromPan(pan), card.tags().get("5F24"),
                name == null ? null : Utils.hexStringToAscii(name).trim());
    }

    private SimulatedCard awaitCard(int flow) {
        if (card == null) {
            callback.insertCard();
        }
        synchronized (this) {
            try {
                while (card == null && flow == this.flow) {
                    wait();
                }
            } catch (InterruptedException e) {
                return null;
            }
            return flow == this.flow ? card : null;
        }
    }

    private synchronized int startFlow() {
        notifyAll();
        return ++flow;
    }

    private synchronized boolean isRunning(int flow) {
        return flow == this.flow;
    }

    private char nextKey() {
        try {
            return keys.take();
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String encryptPinBlock(String pin, String pan) {
        byte[] block = HEX.parseHex((String.format("0%X", pin.length()) + pin + "FFFFFFFFFFFFFF").substring(0, 16));
        byte[] panField = HEX.parseHex("0000" + pan.substring(pan.length() - 13, pan.length() - 1));
        for (int i = 0; i < block.length; i++) {
            block[i] ^= panField[i];
        }
        try {
            Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(HEX.parseHex(PIN_KEY + PIN_KEY.substring(0, 16)), "DESede"));
            return HEX.formatHex(cipher.doFinal(block));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Result resultOf(PalException e) {
        return Result.builder().resultCode(e.getCode()).categoryCode(e.getCategoryCode()).message(e.getMessage()).build();
    }
}

/*
 * Connects a card-payment kernel (PaymentApi) to a listener-driven payment flow. The wrapper
 * registers itself as the kernel's EMV callback in setPaymentApi, and answers the kernel's
 * requests for application selection, amount, PIN entry and online authorisation by asking
 * paymentListener. It also runs its own magnetic-stripe flow from raw track strings. A transaction
 * starts with pay, payWithTracks or readCardInfo, and each first calls initVars to reset the
 * per-transaction state: amount, type, installment, brand and the amount semaphore. onResult sends
 * errors to readCardInfoListener while a card-info read is active, otherwise to paymentListener,
 * and CardRemovalHandler then handles card removal. finish shuts down the kernel and nulls every
 * device API, so nothing that uses them may run afterwards.
 */
package br.com.calnolio.posandroid.emv;

import br.com.calnolio.payment.domain.FeatureToggle;
import br.com.calnolio.payment.domain.PaymentFlowAdapter;
import br.com.calnolio.payment.domain.datamodel.BrandData;
import br.com.calnolio.payment.domain.datamodel.CandidateAppInfo;
import br.com.calnolio.payment.domain.datamodel.CardInfo;
import br.com.calnolio.payment.domain.datamodel.Installment;
import br.com.calnolio.payment.domain.datamodel.KeyTableInfo;
import br.com.calnolio.payment.domain.datamodel.PaymentBusinessModel;
import br.com.calnolio.payment.domain.datamodel.PaymentInfo;
import br.com.calnolio.payment.domain.datamodel.PaymentOnlineResult;
import br.com.calnolio.payment.domain.datamodel.PinCryptInfo;
import br.com.calnolio.payment.domain.datamodel.PinLayoutConfig;
import br.com.calnolio.payment.domain.datamodel.PrinterBuffer;
import br.com.calnolio.payment.domain.datamodel.Result;
import br.com.calnolio.payment.domain.datamodel.TerminalInfo;
import br.com.calnolio.payment.domain.datamodel.TransAppSelectedInfo;
import br.com.calnolio.payment.domain.datamodel.TransactionTypeInfo;
import br.com.calnolio.payment.domain.enums.AuthMethodEnum;
import br.com.calnolio.payment.domain.enums.TransTypeEnum;
import br.com.calnolio.payment.domain.exception.PalException;
import br.com.calnolio.payment.domain.extensions.ExtInstallmentKt;
import br.com.calnolio.payment.domain.interfaces.DetectCardListener;
import br.com.calnolio.payment.domain.interfaces.InternalFlow;
import br.com.calnolio.payment.domain.interfaces.PaymentApi;
import br.com.calnolio.payment.domain.interfaces.PrintCallback;
import br.com.calnolio.payment.domain.interfaces.ReadCardInfoListener;
import br.com.calnolio.payment.domain.interfaces.RemoveCardListener;
import br.com.calnolio.payment.domain.interfaces.device.InstallerApi;
import br.com.calnolio.payment.domain.interfaces.device.NetworkApi;
import br.com.calnolio.payment.domain.interfaces.device.PrinterApi;
import br.com.calnolio.payment.domain.interfaces.device.SettingsApi;
import br.com.calnolio.payment.domain.mapping.BrandInfo;
import br.com.calnolio.payment.domain.pin.PinLayoutHandler;
import br.com.calnolio.payment.domain.utils.Utils;
import br.com.calnolio.posandroid.emv.extensions.ExtPosAndroidWrapperKt;
import br.com.calnolio.posandroid.emv.handlers.CardRemovalHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementação de wrapper sobre a biblioteca Pos Android
 */
public class PosAndroidWrapper extends PaymentFlowAdapter implements PaymentApi.EmvCallback {

    /**
     * Shared static logger; in this class only getTlvFromTags writes to it, logging each tag
     * lookup that fails.
     */
    public static Logger logger = LoggerFactory.getLogger("PosAndroidWrapper");
    /**
     * Built in the constructor around this object and given the kernel in setPaymentApi. Its
     * callback is replaced on every removal request, so removal events go to whichever listener
     * asked last.
     */
    private CardRemovalHandler removeHandler;
    /**
     * Non-null only between readCardInfo and the next initVars. While it is set, onResult sends
     * errors here instead of to paymentListener.
     */
    ReadCardInfoListener readCardInfoListener;
    PaymentApi paymentApi;
    PrinterApi printerApi;
    NetworkApi networkApi;
    SettingsApi settingsApi;
    InstallerApi installerApi;
    /**
     * Null means the caller fixed no transaction type. The application then comes from the single
     * candidate or from the user, and checkApplicationSelection skips the type-mismatch check.
     */
    TransTypeEnum currentTransactionType;
    /**
     * Zero means the amount is not known yet; inputAmount then waits on amountLock until
     * updateAmount stores a positive value.
     */
    int currentAmount = 0;
    private PinLayoutHandler pinLayoutHandler;
    private TerminalInfo mTerminalInfo;
    private BrandData currentBrandData = null;
    /**
     * Supplied by the caller, or asked from the listener for credit transactions when the caller
     * gave none; it may stay null.
     */
    Installment currentInstallment;
    /**
     * Refreshed from the kernel by initVars at the start of every transaction; it decides whether
     * a listener-supplied PIN layout is drawn.
     */
    boolean supportCustomAsteriskPosition = false;
    /**
     * Read from the terminal info in init and overridable by enableMagStripeFallback. When false,
     * swiped tracks whose service code marks a chip card are rejected with -2/-210.
     */
    boolean isMagStripeFallbackEnabled;

    /**
     * Starts with zero permits. inputAmount acquires a permit only while currentAmount is 0,
     * updateAmount adds one permit for each positive amount, and initVars and stopPayment reset
     * the permit count.
     */
    private Semaphore amountLock = new Semaphore(0);

    /**
     * Package-private. setPaymentApi must be called before init, initVars or any flow, because
     * each of these calls paymentApi directly.
     */
    PosAndroidWrapper(PinLayoutHandler pinLayoutHandler) {
        this.pinLayoutHandler = pinLayoutHandler;
        this.removeHandler = new CardRemovalHandler(this);
    }

    /**
     * Registers this object as the kernel's callback and hands the same kernel to the removal
     * handler. It must come before init, which forwards the terminal info to paymentApi.
     */
    public void setPaymentApi(PaymentApi paymentApi) {
        this.paymentApi = paymentApi;
        this.paymentApi.setCallback(this);
        removeHandler.api(paymentApi);
    }

    public void setPrinterApi(PrinterApi api) {
        this.printerApi = api;
    }

    public void setSettingsApi(SettingsApi api) {
        this.settingsApi = api;
    }

    public void setNetworkApi(NetworkApi api) {
        this.networkApi = api;
    }

    public void setInstallerApi(InstallerApi api) {
        this.installerApi = api;
    }

    /**
     * Stands between the kernel and the caller's listener during readCardInfo. It forwards every
     * event, asks for card removal after a final card info or error, and starts removal detection
     * when reading begins. It relies on readCardInfoListener being non-null, which readCardInfo
     * sets before it starts the read.
     */
    ReadCardInfoListener readCardInfoListenerWrapper = new ReadCardInfoListener() {
        @Override
        public void onCardInfo(CardInfo cardInfo) {
            readCardInfoListener.onCardInfo(cardInfo);
            handleRemoveCardIfNeeded(readCardInfoListener);
        }

        @Override
        public void onError(Result result) {
            readCardInfoListener.onError(result);
            handleRemoveCardIfNeeded(readCardInfoListener);
        }

        @Override
        public void onCardReading() {
            readCardInfoListener.onCardReading();
            // Passes the wrapper instead of the caller's listener, so any removal callbacks go
            // through the forwarding methods below.
            executorCardRemoval(readCardInfoListenerWrapper);
        }

        @Override
        public void onRemoveCard() {
            readCardInfoListener.onRemoveCard();
        }

        @Override
        public void onCardRemoved() {
            readCardInfoListener.onCardRemoved();
        }
    };

    @Override
    public void init(TerminalInfo terminalInfo) {
        // Keeps the terminal info because both the EMV flow and the magnetic-stripe flow read the
        // merchant id from it.
        super.init(terminalInfo);
        this.mTerminalInfo = terminalInfo;
        isMagStripeFallbackEnabled = terminalInfo.isMagStripeFallbackEnabled();
        paymentApi.setTerminalInfo(terminalInfo);
    }

    /**
     * Reset used by readCardInfo: no amount, no transaction type and no installment.
     */
    private void initVars() {
        initVars(0, null, null);
    }

    private void initVars(int amount, TransTypeEnum transType, Installment installment) {
        // Clears the state tied to the previous card. Because the listener is cleared here,
        // readCardInfo must assign it after this call.
        readCardInfoListener = null;
        currentBrandData = null;
        currentTransactionType = transType;
        currentAmount = amount;
        currentInstallment = installment;
        supportCustomAsteriskPosition = paymentApi.isPedCustomAsteriskSupported();
        paymentApi.resetControlVars();
        // Releases one permit per thread queued in inputAmount so those calls can return, then
        // drains the count and adds back exactly one permit. The first acquire of a new
        // transaction therefore does not block.
        amountLock.release(amountLock.getQueueLength());
        amountLock.drainPermits();
        amountLock.release();
    }

    /**
     * Resets the state, then lets the kernel run the EMV flow, which calls back into this object
     * because setPaymentApi registered it as the callback.
     */
    public void pay(int amount, TransTypeEnum transType, Installment installment) throws PalException {
        initVars(amount, transType, installment);
        paymentApi.process();
    }

    public void updateAmount(int amount) {
        // Zero or negative amounts are ignored, so they neither change the amount nor wake a
        // thread waiting in inputAmount.
        if (amount > 0) {
            this.currentAmount = amount;
            amountLock.release();
        }
    }

    /**
     * Same reset as pay, but it skips the kernel and runs the magnetic-stripe flow on the caller's
     * thread with the given tracks.
     */
    public void payWithTracks(int amount, TransTypeEnum transType, Installment installment, String[] tracks) throws PalException {
        initVars(amount, transType, installment);
        onMagFlow(tracks);
    }

    public void cancelCardRead() {
        paymentApi.cancelCardRead();
    }

    public void loadTables(final KeyTableInfo tableInfo) {
        paymentApi.addAidList(tableInfo.getAidList());
        paymentApi.addCapkList(tableInfo.getCapkList());
    }

    public boolean hasPrinterSupport() {
        return this.printerApi.hasPrinterSupport();
    }

    public void print(PrinterBuffer printerBuffer, PrintCallback printCallback) {
        this.printerApi.print(printerBuffer, printCallback);
    }

    /**
     * Resolves the brand only once per transaction: initVars clears currentBrandData, and once it
     * is set later calls return true without checking again. If no brand or type is found it
     * reports -2/-201, and if the brand's type differs from a fixed type it reports -2/-200. In
     * both cases it prompts card removal and returns false. Example: with currentTransactionType
     * DEBIT and a brand whose type is CREDIT, the result is -2/-200.
     */
    public boolean checkApplicationSelection(String aid, String pan, String cardAppLabel) {
        if (currentBrandData == null) {
            currentBrandData = getBrand(aid, pan);

            if (currentBrandData == null || currentBrandData.getTransType() == null) {
                handleNoTransactionTypeError();
                return false;
            } else if (currentTransactionType != null && currentBrandData.getTransType() != currentTransactionType) {
                handleWrongTransactionTypeError();
                return false;
            }

            paymentListener.onTransAppSelected(TransAppSelectedInfo
                    .builder()
                    .brandName(currentBrandData.getBrandName())
                    .paymentBusinessModel(PaymentBusinessModel.valueOf(currentBrandData.getPaymentBusinessModel()))
                    .aid(aid)
                    .cardAppLabel(cardAppLabel)
                    .transactionTypeInfo(
                            TransactionTypeInfo.builder()
                                    .id(currentBrandData.getTransactionTypeId())
                                    .appLabel(currentBrandData.getAppLabel())
                                    .transTypeEnum(currentBrandData.getTransType())
                                    .build())
                    .build());

            // Installments are asked only for credit brands and only when the caller supplied
            // none; the listener's answer is stored even if it is null.
            if (currentInstallment == null && currentBrandData.getTransType() == TransTypeEnum.CREDIT) {
                currentInstallment = paymentListener.onInstallmentSelection();
            }
        }

        return true;
    }

    /**
     * The choice is made on the AID-filtered array, and the returned index points into the
     * argument, the kernel's own array.
     */
    public int appSel(CandidateAppInfo[] candidateAppInfosArray) throws PalException {
        // Drops every candidate whose AID is a substring of another candidate's AID. Candidates
        // with a null AID are always kept.
        CandidateAppInfo[] candidateAppInfos = extendedAIDFilter(candidateAppInfosArray);
        int selectedAppIndex;

        // With a fixed transaction type, the choice is narrowed to matching applications. Without
        // one, a single remaining candidate is taken without asking.
        if (currentTransactionType != null) {
            selectedAppIndex = this.candidateAppInfoFilter(candidateAppInfos);
        } else {
            if (candidateAppInfos.length == 1) {
                selectedAppIndex = 0;
            } else {
                selectedAppIndex = getCandidateAppIndexSelectedByUser(candidateAppInfos);
            }
        }

        // indexOf compares with equals and returns the first match. Example: kernel array [X="A1",
        // Y="A1B2", Z="C3"] filters to [Y, Z]; if the user picks 1 (Z), the method returns 2.
        return Arrays.asList(candidateAppInfosArray).indexOf(candidateAppInfos[selectedAppIndex]);
    }

    /**
     * Método responsável por filtrar a lista de AIDs da transação, verificando os AIDs
     * que são um sub-AID de outro AID (Alguma extensão do outro AID).
     */
    private CandidateAppInfo[] extendedAIDFilter(CandidateAppInfo[] candidateAppInfos) throws PalException {
        ArrayList<CandidateAppInfo> newCandidateAppInfoList = new ArrayList<>();
        boolean isExtendedApp;

        // Compares every pair by object identity, not AID equality. Two candidates with equal AIDs
        // each contain the other, so both are dropped.
        for (CandidateAppInfo candidateApp1 : candidateAppInfos) {
            isExtendedApp = false;

            for (CandidateAppInfo candidateApp2 : candidateAppInfos) {
                if (candidateApp1 != candidateApp2 && candidateApp1.getAid() != null && candidateApp2.getAid() != null
                        && candidateApp2.getAid().contains(candidateApp1.getAid())) {
                    isExtendedApp = true;
                    break;
                }
            }

            if (!isExtendedApp) {
                newCandidateAppInfoList.add(candidateApp1);
            }
        }

        return newCandidateAppInfoList.toArray(new CandidateAppInfo[0]);
    }

    /**
     * Keys of the map are used as positions in candidateAppInfos. An empty map fails with -2/-200,
     * and a single entry is chosen without asking the user. With several entries, the matching
     * apps are packed into a new array in the map's iteration order, the user chooses from that
     * array, and the choice is translated back to the key. Example: {1:B, 3:D} becomes [B, D] with
     * 0→1 and 1→3, so picking 1 returns 3.
     */
    private int candidateAppInfoFilter(CandidateAppInfo[] candidateAppInfos) throws PalException {
        int selectedAppIndex;
        Map<Integer, CandidateAppInfo> transAppFoundMap = getCandidateAppIndexesByTransactionType(candidateAppInfos, currentTransactionType);

        if (transAppFoundMap.isEmpty()) {
            throw new PalException(-2, -200);
        }

        if (transAppFoundMap.size() == 1) {
            selectedAppIndex = transAppFoundMap.entrySet().iterator().next().getKey();
        } else {
            Map<Integer, Integer> originalIndexByFilteredIndex = new LinkedHashMap<>();
            CandidateAppInfo[] filteredAppInfos = new CandidateAppInfo[transAppFoundMap.size()];
            int pos = 0;

            for (Map.Entry<Integer, CandidateAppInfo> entry : transAppFoundMap.entrySet()) {
                filteredAppInfos[pos] = entry.getValue();
                originalIndexByFilteredIndex.put(pos, entry.getKey());
                pos++;
            }

            selectedAppIndex = getCandidateAppIndexSelectedByUser(filteredAppInfos);
            selectedAppIndex = originalIndexByFilteredIndex.get(selectedAppIndex);
        }

        return selectedAppIndex;
    }

    /**
     * Labels are refreshed before the list is shown. The listener's answer is then checked against
     * the array length, so an out-of-range index never reaches an array access.
     */
    private int getCandidateAppIndexSelectedByUser(CandidateAppInfo[] candidateAppInfos) throws PalException {
        this.updateCandidateAppInfoAppLabel(candidateAppInfos);

        int appSel = paymentListener.onTransAppSelection(Arrays.asList(candidateAppInfos));
        return checkAppIndex(appSel, candidateAppInfos.length);
    }

    /**
     * Returns at once when an amount is already set. Otherwise it blocks until a permit is
     * available from updateAmount, initVars or stopPayment, and then returns whatever
     * currentAmount holds, which can still be 0. An interruption is reported through onResult as
     * -99, and the method still returns the current amount.
     */
    public int inputAmount() {
        if (this.currentAmount == 0) {
            try {
                amountLock.acquire();
            } catch (InterruptedException e) {
                onResult(Result.builder().resultCode(-99).message("amountLock.acquire()\n" + e.getMessage()).build());
            }
        }
        return this.currentAmount;
    }

    public void insertCard() {
        // Asks the user for a card only when none is already inserted in the reader.
        if (!this.paymentApi.isCardInserted()) {
            paymentListener.onCardDetection();
        }
    }

    public void reTapCard() {
        paymentListener.onCardReTap();
    }

    public void cardInsertedOrSwiped(boolean icc) {
        paymentListener.onCardDetected(icc);

        // With the feature toggle on, removal detection starts right away for the payment
        // listener. Otherwise the listener is only registered, so it receives events from later
        // removeCard calls.
        if (FeatureToggle.INSTANCE.isCardRemovalDetectionEnabled()) {
            executorCardRemoval(paymentListener);
        } else {
            removeHandler.callback(paymentListener);
        }
    }

    /**
     * The listener receives the offline flag, the remaining tries and whether custom asterisk
     * positions are supported, and may return a layout. That layout is drawn by pinLayoutHandler
     * only when the kernel supports custom positions; otherwise the kernel's default layout is
     * kept. A null layout is replaced by an empty PinLayoutConfig so the second setter never
     * receives null.
     */
    public void insertPassword(boolean isPinOffline, int remainingPinTries) {
        boolean isDefaultLayoutUsage = true;
        PinLayoutConfig pinLayoutConfig = paymentListener.onInsertPassword(isPinOffline, remainingPinTries, supportCustomAsteriskPosition);

        if (supportCustomAsteriskPosition && pinLayoutConfig != null) {
            pinLayoutHandler.showPinData(pinLayoutConfig, false);
            isDefaultLayoutUsage = false;
        } else if (pinLayoutConfig == null) {
            pinLayoutConfig = new PinLayoutConfig();
        }

        paymentApi.setPinDefaultLayoutUsage(isDefaultLayoutUsage);
        paymentApi.setPinDefaultLayoutUsage(isDefaultLayoutUsage, pinLayoutConfig);
    }

    /**
     * Holds the one candidate application chosen in the magnetic-stripe flow. Its type id is a
     * string that onMagFlow later parses as an int. equals and hashCode cover all five fields.
     */
    static class MagTransInfo {
        private TransTypeEnum transType;
        private boolean pinRequired;
        private boolean cvvRequired;
        private String appLabel;
        private String transTypeId;

        public MagTransInfo(TransTypeEnum transType, boolean pinRequired, boolean cvvRequired, String appLabel, String transTypeId) {
            this.transType = transType;
            this.pinRequired = pinRequired;
            this.cvvRequired = cvvRequired;
            this.appLabel = appLabel;
            this.transTypeId = transTypeId;
        }

        public TransTypeEnum getTransType() {
            return transType;
        }

        public boolean isPinRequired() {
            return pinRequired;
        }

        public boolean isCvvRequired() {
            return cvvRequired;
        }

        public String getAppLabel() {
            return appLabel;
        }

        public String getTransTypeId() {
            return transTypeId;
        }

        public void setTransType(TransTypeEnum transType) {
            this.transType = transType;
        }

        public void setPinRequired(boolean pinRequired) {
            this.pinRequired = pinRequired;
        }

        public void setCvvRequired(boolean cvvRequired) {
            this.cvvRequired = cvvRequired;
        }

        public void setAppLabel(String appLabel) {
            this.appLabel = appLabel;
        }

        public void setTransTypeId(String transTypeId) {
            this.transTypeId = transTypeId;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) return true;
            if (!(o instanceof MagTransInfo)) return false;
            final MagTransInfo other = (MagTransInfo) o;
            // canEqual lets a subclass refuse equality, which keeps equals symmetric between a
            // base instance and a subclass instance.
            if (!other.canEqual(this)) return false;
            final Object this$transType = this.getTransType();
            final Object other$transType = other.getTransType();
            if (this$transType == null ? other$transType != null : !this$transType.equals(other$transType))
                return false;
            if (this.isPinRequired() != other.isPinRequired()) return false;
            if (this.isCvvRequired() != other.isCvvRequired()) return false;
            final Object this$appLabel = this.getAppLabel();
            final Object other$appLabel = other.getAppLabel();
            if (this$appLabel == null ? other$appLabel != null : !this$appLabel.equals(other$appLabel))
                return false;
            final Object this$transTypeId = this.getTransTypeId();
            final Object other$transTypeId = other.getTransTypeId();
            if (this$transTypeId == null ? other$transTypeId != null : !this$transTypeId.equals(other$transTypeId))
                return false;
            return true;
        }

        protected boolean canEqual(Object other) {
            return other instanceof MagTransInfo;
        }

        @Override
        public int hashCode() {
            // Null fields add 43, and booleans add 79 for true or 97 for false, so objects that
            // are equal under equals always produce the same hash.
            final int PRIME = 59;
            int result = 1;
            final Object $transType = this.getTransType();
            result = result * PRIME + ($transType == null ? 43 : $transType.hashCode());
            result = result * PRIME + (this.isPinRequired() ? 79 : 97);
            result = result * PRIME + (this.isCvvRequired() ? 79 : 97);
            final Object $appLabel = this.getAppLabel();
            result = result * PRIME + ($appLabel == null ? 43 : $appLabel.hashCode());
            final Object $transTypeId = this.getTransTypeId();
            result = result * PRIME + ($transTypeId == null ? 43 : $transTypeId.hashCode());
            return result;
        }

        @Override
        public String toString() {
            return "PosAndroidWrapper.MagTransInfo(" +
                    "transType=" + this.getTransType() + ", " +
                    "pinRequired=" + this.isPinRequired() + ", " +
                    "cvvRequired=" + this.isCvvRequired() + ", " +
                    "appLabel=" + this.getAppLabel() + ", " +
                    "transTypeId=" + this.getTransTypeId() + ")";
        }
    }

    /**
     * Runs a swiped-card transaction from start to end. It parses the tracks (0 PAN, 1 holder
     * name, 2 expiry, 3 service code, 4 sequence number), rejects chip cards unless fallback is
     * enabled, resolves the brand from the PAN and picks an application. It then collects
     * installments and a PIN or CVV, sends the payment online and maps the reply to a result. Any
     * PalException ends the flow with its code, category and message sent to paymentListener.
     */
    public void onMagFlow(String[] tracks) {
        try {
            String[] trackInfo = Utils.parseAndValidateTracks(tracks);
            boolean isIccCard = isIccCard(trackInfo[3]);

            verifyMagStripeFallback(isIccCard, isMagStripeFallbackEnabled);

            BrandData brandData = getBrandDataByPanAndValidate(trackInfo[0]);
            MagTransInfo magTransInfo = getMagTransInfo(brandData, currentTransactionType);

            // isPinRequired reads the service code, so when the application does not force a PIN,
            // a missing service code must fail here with -4/-40 before that check runs.
            if (!magTransInfo.isPinRequired() && trackInfo[3] == null)
                throw new PalException(-4, -40, CardInfo.CaptureModeEnum.MAG.name());

            TransTypeEnum transactionType = magTransInfo.getTransType();

            paymentListener.onTransAppSelected(TransAppSelectedInfo.builder()
                    .brandName(brandData.getBrandName())
                    .paymentBusinessModel(PaymentBusinessModel.valueOf(brandData.getPaymentBusinessModel()))
                    .transactionTypeInfo(
                            TransactionTypeInfo.builder()
                                    .id(Integer.parseInt(magTransInfo.getTransTypeId()))
                                    .appLabel(magTransInfo.getAppLabel())
                                    .transTypeEnum(transactionType)
                                    .build())
                    .build());

            String[] installmentInfo = getInstallmentInfo(transactionType);

            // The short-circuit skips the service code check when the application already demands
            // a PIN. Example: service code "201" has third digit '1' and needs no PIN, while "206"
            // needs one.
            boolean isPinRequired = magTransInfo.isPinRequired() || isPinRequired(trackInfo[3]);
            String cvv = null;

            // CVV is requested only for transactions without a PIN, and only when the chosen
            // application asks for it.
            if (!isPinRequired && magTransInfo.isCvvRequired()) {
                cvv = promptCvv();
            }

            // Both values are null when no PIN was requested.
            String[] encryptionData = requestPinIfRequired(isPinRequired, trackInfo[0]);
            String ksn = encryptionData[0];
            String encryptedPin = encryptionData[1];

            // The amount is sent as the decimal string of currentAmount (1500 becomes "1500"), and
            // the currency code is fixed. The PAN loses its padding, and the track data is sent
            // exactly as received. The auth method is ONLINE when a PIN was taken and SIGNATURE
            // otherwise.
            PaymentInfo paymentInfo = PaymentInfo.builder()
                    .cardPan(Utils.removePaddingFromPan(trackInfo[0]))
                    .cardSequenceNumber(trackInfo[4])
                    .cardExpireDate(trackInfo[2])
                    .cardHolderName(trackInfo[1])
                    .cardTrack1Data(tracks[0])
                    .cardTrack2Data(tracks[1])
                    .cardTrack3Data(tracks[2])
                    .amount(currentAmount + "")
                    .merchantId(mTerminalInfo.getMerchantId())
                    .transactionCurrencyCode("0986")
                    .installmentsType(installmentInfo[0])
                    .installmentsCount(Integer.parseInt(installmentInfo[1]))
                    .cardEntryMode(CardInfo.CaptureModeEnum.MAG)
                    .authMethodEnum(isPinRequired ? AuthMethodEnum.ONLINE : AuthMethodEnum.SIGNATURE)
                    .ksn(ksn)
                    .encryptedPin(encryptedPin)
                    .transactionType(transactionType)
                    .isIccCard(isIccCard)
                    .cvv(cvv)
                    .build();

            PaymentOnlineResult paymentOnlineResult = paymentListener.onOnlineProcessing(paymentInfo);

            handleOnlineResult(paymentOnlineResult);
        } catch (PalException e) {
            paymentListener.onResult(Result.builder()
                    .resultCode(e.getCode())
                    .categoryCode(e.getCategoryCode())
                    .message(e.getMessage())
                    .build());
        }
    }

    /**
     * A swiped chip card is accepted only when fallback is enabled; a card without a chip passes
     * regardless of the flag.
     */
    void verifyMagStripeFallback(boolean icc, boolean isMagStripeFallbackEnabled) throws PalException {
        if (icc && !isMagStripeFallbackEnabled) {
            throw new PalException(-2, -210);
        }
    }

    /**
     * Called with the kernel's capture and PIN encryption data. checkApplicationSelection returns
     * true at once when the brand was already resolved. If it fails, the error has already been
     * reported and card removal prompted, so this method just returns null. After it succeeds,
     * currentBrandData is non-null, and the transaction type is read from it.
     */
    public PaymentOnlineResult onlineProc(PinCryptInfo pcInfo) throws PalException {
        removeHandler.needReversal();
        if (!checkApplicationSelection(ExtPosAndroidWrapperKt.getAid(this), ExtPosAndroidWrapperKt.getPan(this),
                ExtPosAndroidWrapperKt.getAppLabel(this))) {
            return null;
        }

        // Track 2 is parsed only to get the service code at index 3, which decides whether the
        // card is a chip card.
        String[] trackInfo = new String[5];

        Utils.fillPropertiesUsingTrack2(ExtPosAndroidWrapperKt.getTrack2Data(this), trackInfo);
        boolean isIccCard = isIccCard(trackInfo[3]);

        PaymentInfo.PaymentInfoBuilder paymentInfoBuilder = PaymentInfo.builder()
                .cardPan(ExtPosAndroidWrapperKt.getPan(this))
                .cardExpireDate(ExtPosAndroidWrapperKt.getExpiryDate(this))
                .cardTrack2Data(ExtPosAndroidWrapperKt.getTrack2Data(this))
                .amount(currentAmount + "")
                .merchantId(mTerminalInfo.getMerchantId())
                .transactionCurrencyCode(ExtPosAndroidWrapperKt.getTransactionCurrencyCode(this))
                .iccRelatedData(ExtPosAndroidWrapperKt.getIccRelatedData(this, pcInfo))
                .installmentsCount(ExtInstallmentKt.getInstallmentsCount(currentInstallment))
                .installmentsType(ExtInstallmentKt.getInstallmentType(currentInstallment))
                .cardEntryMode(pcInfo.getCaptureMode())
                .authMethodEnum(pcInfo.getAuthMethodEnum())
                .ksn(pcInfo.getKsn())
                .encryptedPin(pcInfo.getEncryptedPin())
                .isIccCard(isIccCard)
                .transactionType(currentBrandData.getTransType());

        paymentInfoBuilder.cardHolderName(ExtPosAndroidWrapperKt.getCardHolderName(this));
        paymentInfoBuilder.cardSequenceNumber(ExtPosAndroidWrapperKt.getCardSequenceNumber(this));

        // The kernel's auth method replaces the value taken from pcInfo unless it is NONE.
        AuthMethodEnum authMethodEnum = ExtPosAndroidWrapperKt.getAuthMethodEnum(this);
        if (authMethodEnum != AuthMethodEnum.NONE) {
            paymentInfoBuilder.authMethodEnum(authMethodEnum);
        }

        return paymentListener.onOnlineProcessing(paymentInfoBuilder.build());
    }

    public void showPinContainer() {
        pinLayoutHandler.showPinContainer();
    }

    public void erasePinData() {
        pinLayoutHandler.erasePinData();
    }

    public void removePinData() {
        pinLayoutHandler.removePinData();
    }

    public void incrementPinData() {
        pinLayoutHandler.incrementPinData();
    }

    public void showDefaultPinLayout(PinLayoutConfig pinLayoutConfig, boolean handleFullscreen) {
        pinLayoutHandler.showPinData(pinLayoutConfig, handleFullscreen);
    }

    public TransTypeEnum getCurrentTransactionType() {
        return currentTransactionType;
    }

    /**
     * If neither listener is set, the result is dropped. Otherwise the listener that received the
     * result is also the one asked to handle card removal.
     */
    @Override
    public void onResult(Result paymentResult) {
        if (readCardInfoListener != null) {
            readCardInfoListener.onError(paymentResult);
            handleRemoveCardIfNeeded(readCardInfoListener);
        } else if (paymentListener != null) {
            paymentListener.onResult(paymentResult);
            handleRemoveCardIfNeeded(paymentListener);
        }
    }

    /**
     * Sets the callback before asking for removal, so events from this request reach the given
     * listener and not an earlier one.
     */
    void handleRemoveCardIfNeeded(InternalFlow.RemoveCardListener handleCardRemovalCallback) {
        this.removeHandler
                .callback(handleCardRemovalCallback)
                .removeCard();
    }

    /**
     * Same callback replacement as handleRemoveCardIfNeeded, but this starts detecting removal
     * instead of prompting for it.
     */
    void executorCardRemoval(InternalFlow.RemoveCardListener handleCardRemovalCallback) {
        this.removeHandler
                .callback(handleCardRemovalCallback)
                .detectCardRemoval(handleCardRemovalCallback);
    }

    /**
     * A first digit of 2 or 6 marks a chip card, and a track without a service code is none. For
     * example, "201" is a chip card.
     */
    boolean isIccCard(String serviceCode) {
        return serviceCode != null && (serviceCode.charAt(0) == '2' || serviceCode.charAt(0) == '6');
    }

    /**
     * Reads the third service code digit and requires at least three characters. Digits 1, 2 and 4
     * mean no PIN; for example "120" needs a PIN.
     */
    boolean isPinRequired(String serviceCode) {
        return serviceCode.charAt(2) != '1' && serviceCode.charAt(2) != '2' && serviceCode.charAt(2) != '4';
    }

    BrandData getBrandDataByPanAndValidate(String pan) throws PalException {
        BrandData brandData = getBrandDataByPan(pan);
        // A brand with a null or empty candidate list is treated like an unknown PAN, giving
        // -2/-201.
        if (brandData == null || brandData.getCandidateAppInfoList() == null || brandData.getCandidateAppInfoList().size() <= 0)
            throw new PalException(-2, -201);

        return brandData;
    }

    /**
     * With a fixed type, a single candidate must match it, and among several the first match in
     * list order is taken; no match fails with -2/-200. Without a type, a single candidate is
     * taken as it is. Several candidates are sorted alphabetically in place in the list returned
     * by getCandidateAppInfoList, and the user picks one. The index is validated before it is used
     * to read the list.
     */
    MagTransInfo getMagTransInfo(BrandData brandData, TransTypeEnum currentTransactionType) throws PalException {
        MagTransInfo magTransInfo = null;
        List<CandidateAppInfo> candidateAppInfoList = brandData.getCandidateAppInfoList();

        if (currentTransactionType != null) {
            if (candidateAppInfoList.size() == 1) {
                if (candidateAppInfoList.get(0).getTransTypeEnum() == currentTransactionType) {
                    magTransInfo = new MagTransInfo(currentTransactionType, candidateAppInfoList.get(0).isPinRequired(), candidateAppInfoList.get(0).isPromptCvv(), candidateAppInfoList.get(0).getAppLabel(), candidateAppInfoList.get(0).getTransTypeId());
                } else {
                    throw new PalException(-2, -200);
                }
            } else {
                for (CandidateAppInfo c : candidateAppInfoList) {
                    if (c.getTransTypeEnum() == currentTransactionType) {
                        magTransInfo = new MagTransInfo(currentTransactionType, c.isPinRequired(), c.isPromptCvv(), c.getAppLabel(), c.getTransTypeId());
                        break;
                    }
                }
                if (magTransInfo == null) {
                    throw new PalException(-2, -200);
                }
            }
        } else {
            if (candidateAppInfoList.size() == 1) {
                magTransInfo = new MagTransInfo(candidateAppInfoList.get(0).getTransTypeEnum(), candidateAppInfoList.get(0).isPinRequired(), candidateAppInfoList.get(0).isPromptCvv(), candidateAppInfoList.get(0).getAppLabel(), candidateAppInfoList.get(0).getTransTypeId());
            } else {
                Collections.sort(candidateAppInfoList, CandidateAppInfo.CREATOR.alphaComparator());
                int appSel = paymentListener.onTransAppSelection(candidateAppInfoList);
                checkAppIndex(appSel, candidateAppInfoList.size());
                magTransInfo = new MagTransInfo(candidateAppInfoList.get(appSel).getTransTypeEnum(), candidateAppInfoList.get(appSel).isPinRequired(), candidateAppInfoList.get(appSel).isPromptCvv(), candidateAppInfoList.get(appSel).getAppLabel(), candidateAppInfoList.get(appSel).getTransTypeId());
            }
        }
        return magTransInfo;
    }

    /**
     * The listener's -202 is passed through as category -202; any other negative index or an index
     * at or beyond the count becomes -207. Example: with 3 apps, 3 gives -207, 2 is returned, and
     * -202 gives -202.
     */
    private int checkAppIndex(int selectedIndex, int numberOfApps) throws PalException {
        if (selectedIndex == -202) {
            throw new PalException(-2, -202);
        } else if (selectedIndex < 0 || selectedIndex >= numberOfApps) {
            throw new PalException(-2, -207);
        }

        return selectedIndex;
    }

    /**
     * Returns {installment type, count} as strings, and onMagFlow parses the count with
     * Integer.parseInt. An installment from the caller wins. Otherwise only credit transactions
     * ask the listener, and {"NONE", "0"} stays when the type is not credit or the listener
     * returns null.
     */
    String[] getInstallmentInfo(TransTypeEnum transactionType) {
        if (currentInstallment != null) {
            return new String[]{ExtInstallmentKt.getInstallmentType(currentInstallment), String.valueOf(currentInstallment.getCount())};
        }

        String[] ret = {"NONE", "0"};

        if (transactionType == TransTypeEnum.CREDIT) {
            Installment installment = paymentListener.onInstallmentSelection();

            if (installment != null) {
                ret[0] = ExtInstallmentKt.getInstallmentType(installment);
                ret[1] = String.valueOf(installment.getCount());
            }
        }

        return ret;
    }

    /**
     * Builds a TLV string: for each tag it appends the tag, the value's byte length as hex and the
     * value. The length is the value's hex character count halved, so a value "0A1B2C" gives
     * length "03". Tags whose lookup throws PalException are logged and left out, and an empty tag
     * array yields "".
     */
    public String getTlvFromTags(String[] tagList) {
        StringBuilder tlvData = new StringBuilder();

        for (String tag : tagList) {
            try {
                String tagValue = paymentApi.getTLVByEmvTag(tag);
                tlvData.append(tag);
                tlvData.append(String.format("%02X", tagValue.length() / 2));
                tlvData.append(tagValue);
            } catch (PalException e) {
                logger.error(e.getMessage());
            }
        }

        return tlvData.toString();
    }

    /**
     * A null reply or a null status throws -2/-209, which onMagFlow reports. APPROVED maps to 0,
     * DENIED to -6, and FAILED to -8 with the host's result code as the message.
     */
    void handleOnlineResult(PaymentOnlineResult paymentOnlineResult) throws PalException {
        if (paymentOnlineResult == null || paymentOnlineResult.getOnlineResult() == null) {
            throw new PalException(-2, -209);
        }

        switch (paymentOnlineResult.getOnlineResult()) {
            case APPROVED: {
                paymentListener.onResult(Result.builder().resultCode(0).build());
                break;
            }
            case DENIED: {
                paymentListener.onResult(Result.builder().resultCode(-6).build());
                break;
            }
            case FAILED: {
                paymentListener.onResult(Result.builder().resultCode(-8).message(paymentOnlineResult.getResultCode()).build());
                break;
            }
        }
    }

    /**
     * Shows PIN entry as an online PIN with -1 remaining tries, then asks the kernel to encrypt it
     * with DUKPT against the PAN. An odd-length PAN is padded with 'F', so 15 digits become 16
     * characters. The kernel's array is returned as is; onMagFlow reads index 0 as the KSN and
     * index 1 as the encrypted PIN.
     */
    String[] requestPinIfRequired(boolean isPinRequired, String pan) throws PalException {
        String[] ret = {null, null};

        if (isPinRequired) {
            insertPassword(false, -1);
            pan = pan.length() % 2 != 0 ? pan + "F" : pan;
            ret = paymentApi.getPinDukptEncryption(pan);
        }

        return ret;
    }

    /**
     * A null or blank CVV fails with -2/-205, and a CVV that is not an integer fails with -2/-206.
     * The untrimmed string is returned, so " 123" fails parsing with -206, while "012" passes and
     * keeps its leading zero.
     */
    String promptCvv() throws PalException {
        String cvv = paymentListener.onCvvInsertion();

        if (cvv == null || cvv.trim().isEmpty()) {
            throw new PalException(-2, -205);
        }

        try {
            Integer.parseInt(cvv);
        } catch (NumberFormatException e) {
            throw new PalException(-2, -206);
        }

        return cvv;
    }

    /**
     * Reports an unknown brand or a brand without a transaction type, then asks paymentListener to
     * handle card removal.
     */
    private void handleNoTransactionTypeError() {
        paymentListener.onResult(Result.builder()
                .resultCode(-2)
                .categoryCode(-201)
                .build());
        handleRemoveCardIfNeeded(paymentListener);
    }

    /**
     * Reports a brand whose type differs from the caller's fixed type, then asks paymentListener
     * to handle card removal.
     */
    private void handleWrongTransactionTypeError() {
        paymentListener.onResult(Result.builder()
                .resultCode(-2)
                .categoryCode(-200)
                .build());
        handleRemoveCardIfNeeded(paymentListener);
    }

    @Override
    protected BrandData getBrandDataByPan(String pan) {
        return super.getBrandDataByPan(pan);
    }

    @Override
    protected Map<Integer, CandidateAppInfo> getCandidateAppIndexesByTransactionType(CandidateAppInfo[] candidateAppInfosArray, TransTypeEnum transType) throws PalException {
        return super.getCandidateAppIndexesByTransactionType(candidateAppInfosArray, transType);
    }

    @Override
    protected BrandData getBrand(String aid, String pan) {
        return super.getBrand(aid, pan);
    }

    @Override
    protected BrandInfo.Brand getBrandByAidPan(String aid, String pan) {
        return super.getBrandByAidPan(aid, pan);
    }

    @Override
    protected void updateCandidateAppInfoAppLabel(CandidateAppInfo[] candidateAppInfos) {
        super.updateCandidateAppInfoAppLabel(candidateAppInfos);
    }

    /**
     * initVars must run first because it clears readCardInfoListener. The kernel receives the
     * wrapper, so each event also triggers the removal handling.
     */
    public void readCardInfo(ReadCardInfoListener readCardInfoListener) throws PalException {
        initVars();
        this.readCardInfoListener = readCardInfoListener;
        paymentApi.readCardInfo(this.readCardInfoListenerWrapper);
    }

    public void detectCard(DetectCardListener detectCardListener, boolean validateCard) throws PalException {
        paymentApi.detectCard(detectCardListener, validateCard);
    }

    public void handleRemoveCard(RemoveCardListener removeCardListener) throws PalException {
        removeHandler.handle(removeCardListener);
    }

    /**
     * Wakes the threads waiting in inputAmount and leaves no spare permit, unlike initVars, and
     * then stops the kernel's process.
     */
    public void stopPayment() {
        amountLock.release(amountLock.getQueueLength());
        amountLock.drainPermits();
        paymentApi.stopProcess();
    }

    public void removeCallbacks() {
        removeHandler.clear();
    }

    /**
     * Overrides the value read from terminal info until the next init call.
     */
    public void enableMagStripeFallback(boolean isMagFallbackEnabled) {
        this.isMagStripeFallbackEnabled = isMagFallbackEnabled;
    }

    @Override
    public void finish() {
        // The kernel is finished before the references are cleared. Afterwards any method that
        // uses a device API, such as pay or print, throws NullPointerException until the APIs are
        // set again.
        super.finish();
        paymentApi.finish();

        paymentApi = null;
        networkApi = null;
        printerApi = null;
        installerApi = null;
        settingsApi = null;
    }

    /**
     * Null until checkApplicationSelection resolves a brand, and null again after every initVars;
     * the magnetic-stripe flow never sets it.
     */
    public BrandData getCurrentBrandData() {
        return currentBrandData;
    }

    public PaymentApi getPaymentApi() {
        return this.paymentApi;
    }
}

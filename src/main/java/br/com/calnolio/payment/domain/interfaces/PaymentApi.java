/*
 * Declares the terminal side that the wrapper drives: setup of the callback, terminal data and AID
 * and CAPK tables; card detection and reading; the EMV process and its stop; PIN pad and tag
 * access; and teardown. EmvCallback runs the other way, carrying amount and app-choice requests,
 * card events, PIN screen steps, stripe tracks and the online step back to the caller's side.
 */
package br.com.calnolio.payment.domain.interfaces;

import br.com.calnolio.payment.domain.datamodel.CandidateAppInfo;
import br.com.calnolio.payment.domain.datamodel.PaymentOnlineResult;
import br.com.calnolio.payment.domain.datamodel.PinCryptInfo;
import br.com.calnolio.payment.domain.datamodel.PinLayoutConfig;
import br.com.calnolio.payment.domain.datamodel.Result;
import br.com.calnolio.payment.domain.datamodel.TerminalInfo;
import br.com.calnolio.payment.domain.exception.PalException;

import java.util.List;

/**
 * The terminal's EMV kernel and PIN pad. Flows run on the kernel's own thread and report through
 * the EmvCallback.
 */
public interface PaymentApi {
    /**
     * Needed before process, since flows report through this callback.
     */
    void setCallback(EmvCallback callback);

    void setTerminalInfo(TerminalInfo terminalInfo);

    boolean isPedCustomAsteriskSupported();

    void resetControlVars();

    void process() throws PalException;

    void readCardInfo(ReadCardInfoListener readCardInfoListener) throws PalException;

    void detectCard(DetectCardListener detectCardListener, boolean validateCard) throws PalException;

    void cancelCardRead();

    void stopProcess();

    void addAidList(List<String> aidList);

    void addCapkList(List<String> capkList);

    boolean isCardInserted();

    void setPinDefaultLayoutUsage(boolean isDefaultLayoutUsage);

    void setPinDefaultLayoutUsage(boolean isDefaultLayoutUsage, PinLayoutConfig pinLayoutConfig);

    /**
     * Takes the PIN on the pad and returns [ksn, encrypted ISO 9564 format 0 PIN block].
     */
    String[] getPinDukptEncryption(String pan) throws PalException;

    /**
     * Throws PalException(-3, -35) when the tag is absent.
     */
    String getTLVByEmvTag(String tag) throws PalException;

    void finish();

    interface EmvCallback {
        void onResult(Result result);

        int inputAmount();

        void insertCard();

        void reTapCard();

        void cardInsertedOrSwiped(boolean icc);

        /**
         * Returns an index into the array it is given, or can throw PalException to end the
         * selection.
         */
        int appSel(CandidateAppInfo[] candidateAppInfos) throws PalException;

        boolean checkApplicationSelection(String aid, String pan, String cardAppLabel);

        void insertPassword(boolean isPinOffline, int remainingPinTries);

        /**
         * These PIN screen steps share their names with PinLayoutHandler's methods, with
         * showDefaultPinLayout in place of showPinData.
         */
        void showPinContainer();

        void erasePinData();

        void removePinData();

        void incrementPinData();

        void showDefaultPinLayout(PinLayoutConfig pinLayoutConfig, boolean handleFullscreen);

        void onMagFlow(String[] tracks);

        /**
         * Receives the capture mode, the verification method and any PIN block with its KSN, and
         * returns the online outcome.
         */
        PaymentOnlineResult onlineProc(PinCryptInfo pinCryptInfo) throws PalException;
    }
}

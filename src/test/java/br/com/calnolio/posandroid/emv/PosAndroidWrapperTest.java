/*
 * Runs each PosAndroidWrapper job against the StandInKernel and printer that WrapperTestBase wires
 * up. A test presents a SimulatedCard, queues PIN keys and starts a flow on the wrapper. Because
 * the kernel runs flows on its own thread, the test then waits with rec.await or pause before
 * checking the Recorder's events, PaymentInfo, selected app or card data. Whether the card is
 * presented before or after pay decides whether an "insertCard" prompt shows up. Event lists are
 * compared exactly, so any extra, missing or reordered callback fails the test.
 */
package br.com.calnolio.posandroid.emv;

import br.com.calnolio.payment.domain.datamodel.CardInfo;
import br.com.calnolio.payment.domain.datamodel.PaymentInfo;
import br.com.calnolio.payment.domain.datamodel.PinLayoutConfig;
import br.com.calnolio.payment.domain.datamodel.PrinterBuffer;
import br.com.calnolio.payment.domain.datamodel.Result;
import br.com.calnolio.payment.domain.enums.AuthMethodEnum;
import br.com.calnolio.payment.domain.enums.TransTypeEnum;
import br.com.calnolio.posandroid.emv.extensions.ExtPosAndroidWrapperKt;
import br.com.calnolio.terminal.SimulatedCard;
import br.com.calnolio.terminal.StandInKernel;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * One test for each job of the library, run as the caller runs it.
 */
class PosAndroidWrapperTest extends WrapperTestBase {

    /**
     * Full contact debit with online PIN: the card is presented only after the wrapper asks for
     * it, and the test then checks every PaymentInfo field and the field 55 data built from the
     * card tags.
     */
    @Test
    void chipPaymentSendsCardDataPinAndField55AndAsksForRemoval() throws Exception {
        // StandInKernel masks the first byte of 9F34 with 0x3F and asks for a PIN only when the
        // result is 0x02; here 0x42 & 0x3F = 0x02, whereas chipTags' default of 1F gives no PIN.
        Map<String, String> tags = chipTags();
        tags.put("9F34", "420300");
        // Keys are queued before the flow starts, and the kernel takes them from its blocking
        // queue once it asks for the PIN: four digits give four "+" events, and E then ends entry.
        kernel.typeKeys("1234E");
        // No card is present yet, so the kernel calls insertCard, which is why the test waits for
        // "insertCard" before presenting one.
        wrapper.pay(2500, TransTypeEnum.DEBIT, null);
        rec.await("insertCard");
        // Both AIDs are loaded and the Recorder's appIndex stays 0, yet the test expects MC_DEBIT
        // to be chosen, matching the DEBIT type passed to pay.
        kernel.present(chip(tags, MC_CREDIT, MC_DEBIT));
        rec.await("removeCard");

        PaymentInfo info = rec.paymentInfo;
        assertEquals(List.of("insertCard", "detected true", "pin?", "pinData true", "+", "+", "+", "+", "result 0/0",
                "removeCard"), rec.events);
        assertEquals(MC_DEBIT, rec.selected.getAid());
        assertEquals("Debito MC", rec.selected.getTransactionTypeInfo().getAppLabel());
        assertEquals("5413330089600010", info.getCardPan());
        assertEquals("301231", info.getCardExpireDate());
        // The track 2 from tag 57 ends in a padding F, and the test expects it without that F
        // ("…0000F" becomes "…0000").
        assertEquals("5413330089600010D3012201000000000", info.getCardTrack2Data());
        assertEquals("2500", info.getAmount());
        assertEquals(AuthMethodEnum.ONLINE, info.getAuthMethodEnum());
        // The KSN counter starts at zero in each new kernel, and the first PIN entry steps it to
        // 1, giving the suffix E00001.
        assertEquals("FFFF9876543210E00001", info.getKsn());
        // An 8-byte encrypted PIN block printed as upper-case hex is 16 characters.
        assertTrue(info.getEncryptedPin().matches("[0-9A-F]{16}"));
        // Field 55 is expected to start with tag 84, length 07 (a 14-hex-digit AID is 7 bytes),
        // then the AID.
        assertTrue(info.getIccRelatedData().startsWith("8407" + MC_DEBIT));
        // The kernel writes the amount into 9F02 with %012d, so 2500 becomes 000000002500 behind
        // the tag and its length byte 06.
        assertTrue(info.getIccRelatedData().contains("9F0206000000002500"));
        // 9F6E is listed in the MASTERCARD brand's first extra-tag array, and the test expects it
        // at the very end of field 55.
        assertTrue(info.getIccRelatedData().endsWith("9F6E0420700000"));
        assertEquals(TransTypeEnum.DEBIT, info.getTransactionType());
        assertEquals("NONE", info.getInstallmentsType());

        // Removal is only noticed after the result; the kernel's remove just clears the card, so
        // the wrapper learns of it through isCardInserted.
        kernel.remove();
        rec.await("cardRemoved");
    }

    /**
     * With amount 0 the flow runs as far as the installment question and then waits for
     * updateAmount or stopPayment.
     */
    @Test
    void amountGivenLaterAndStopPayment() throws Exception {
        // The card is already present, so no "insertCard" is expected.
        kernel.present(chip(chipTags(), MC_CREDIT));
        wrapper.pay(0, null, null);
        rec.await("installment?");
        // 700 reaches 9F02 as 000000000700, as the assertion below checks.
        wrapper.updateAmount(700);
        rec.await("result 0/0");
        assertEquals("700", rec.paymentInfo.getAmount());
        assertTrue(rec.paymentInfo.getIccRelatedData().contains("9F0206000000000700"));

        // await looks through the whole list, so old events and the old PaymentInfo are cleared to
        // keep the second run from matching the first.
        rec.events.clear();
        rec.paymentInfo = null;
        wrapper.pay(0, null, null);
        rec.await("installment?");
        wrapper.stopPayment();
        // The wait gives the kernel thread time to report anything it still would; after
        // stopPayment no result and no online call are expected.
        pause(300);
        assertNull(rec.paymentInfo);
        assertEquals(List.of("detected true", "installment?"), rec.events);
    }

    /**
     * A magnetic card makes the kernel call cardInsertedOrSwiped(false) and hand the tracks to
     * onMagFlow, so no PIN is asked, but a CVV is.
     */
    @Test
    void swipedCardRunsTheMagstripeFlow() throws Exception {
        kernel.present(SimulatedCard.magnetic(VISA_TRACK1, VISA_TRACK2, null));
        wrapper.pay(1990, TransTypeEnum.CREDIT, null);
        rec.await("result 0/0");

        PaymentInfo info = rec.paymentInfo;
        assertEquals(List.of("detected false", "installment?", "cvv?", "result 0/0"), rec.events);
        assertEquals("VISA", rec.selected.getBrandName());
        assertEquals("4761739001010010", info.getCardPan());
        assertEquals("CARDHOLDER/TEST", info.getCardHolderName());
        // The expiry is taken from the four digits after "=" in the track, in YYMM order.
        assertEquals("3012", info.getCardExpireDate());
        assertEquals(VISA_TRACK2, info.getCardTrack2Data());
        assertEquals("123", info.getCvv());
        assertEquals(CardInfo.CaptureModeEnum.MAG, info.getCardEntryMode());
        assertEquals(AuthMethodEnum.SIGNATURE, info.getAuthMethodEnum());
        assertFalse(info.isIccCard());
    }

    @Test
    void onlyLoadedAidsBecomeCandidates() throws Exception {
        // This replaces the wrapper and kernel with ones that load only MC_DEBIT. StandInKernel
        // keeps only card apps whose AID starts with a loaded AID, so MC_CREDIT is dropped.
        connect(new StandInKernel(false), List.of(MC_DEBIT));
        kernel.present(chip(chipTags(), MC_CREDIT, MC_DEBIT));
        wrapper.pay(100, null, null);
        rec.await("result 0/0");
        // With a single candidate, the Recorder's onTransAppSelection is expected never to run, so
        // offered stays null.
        assertNull(rec.offered);
        assertEquals(MC_DEBIT, rec.selected.getAid());
    }

    @Test
    void printsTheBufferLines() {
        assertTrue(wrapper.hasPrinterSupport());
        wrapper.print(new PrinterBuffer(List.of("STORE", "TOTAL 25,00")), rec);
        // Each buffer line is expected on its own, followed by the platform line separator.
        assertEquals("STORE" + System.lineSeparator() + "TOTAL 25,00" + System.lineSeparator(), paper.toString());
        assertEquals(List.of("printed"), rec.events);
    }

    @Test
    void readCardInfoReportsTheCardAndAsksForRemoval() throws Exception {
        kernel.present(chip(chipTags(), MC_CREDIT));
        wrapper.readCardInfo(rec);
        rec.await("removeCard");
        // The holder name comes from tag 5F20, converted from hex and trimmed, and the expiry is
        // tag 5F24 as is.
        assertEquals(new CardInfo(CardInfo.CaptureModeEnum.ICC, "5413330089600010", "301231", "TEST CARD"), rec.cardInfo);
        kernel.remove();
        rec.await("cardRemoved");
        assertEquals(List.of("reading", "cardInfo", "removeCard", "cardRemoved"), rec.events);
    }

    @Test
    void detectCardWaitsForACard() throws Exception {
        // With validateCard true, the kernel parses the card before reporting it, so a bad card
        // would give onError rather than a detection.
        wrapper.detectCard(rec, true);
        rec.await("insertCard");
        kernel.present(SimulatedCard.magnetic(VISA_TRACK1, VISA_TRACK2, null));
        // This is the CaptureModeEnum overload of onCardDetected, which records "detected MAG",
        // not the boolean form used in payments.
        rec.await("detected MAG");
    }

    @Test
    void cardRemovalIsPromptedAndReported() throws Exception {
        // No card is present, so the expected answer is "noCard" and no removal prompt.
        wrapper.handleRemoveCard(rec);
        kernel.present(chip(chipTags(), MC_CREDIT));
        wrapper.handleRemoveCard(rec);
        kernel.remove();
        rec.await("cardRemoved");
        assertEquals(List.of("noCard", "removeCard", "cardRemoved"), rec.events);

        kernel.present(chip(chipTags(), MC_CREDIT));
        wrapper.handleRemoveCard(rec);
        // removeCallbacks right after the prompt is expected to stop the removal watch, so the
        // removal a second later adds no "cardRemoved".
        wrapper.removeCallbacks();
        kernel.remove();
        pause(1000);
        assertEquals(List.of("noCard", "removeCard", "cardRemoved", "removeCard"), rec.events);

        rec.events.clear();
        kernel.present(chip(chipTags(), MC_CREDIT));
        // After removeCallbacks, a new handleRemoveCard call must still report removal.
        wrapper.handleRemoveCard(rec);
        kernel.remove();
        rec.await("cardRemoved");
    }

    @Test
    void pinScreenFollowsTheKeysOnTheDefaultOrCustomLayout() throws Exception {
        Map<String, String> tags = chipTags();
        tags.put("9F34", "420300");
        kernel.present(chip(tags, MC_DEBIT));
        // Trace of the keys: 1 and 2 give "+" twice, B erases one ("-"), 3 adds ("+"), C clears, 4
        // and 5 add, the first E is ignored because only two digits are held, then 6 and 7 add,
        // and the last E ends entry with PIN 4567.
        kernel.typeKeys("12B3C45E67E");
        wrapper.pay(100, null, null);
        rec.await("result 0/0");
        assertEquals(List.of("detected true", "pin?", "pinData true", "+", "+", "-", "+", "clear", "+", "+", "+", "+",
                "result 0/0", "removeCard"), rec.events);

        // The old wrapper's removal watch is stopped before connect replaces it.
        wrapper.removeCallbacks();
        // This kernel reports custom asterisk support, and the Recorder now returns a layout, so
        // the test expects "pinData false" followed by the kernel's showPinContainer branch.
        connect(new StandInKernel(true), List.of(MC_DEBIT));
        rec.pinLayoutConfig = new PinLayoutConfig();
        rec.events.clear();
        kernel.present(chip(tags, MC_DEBIT));
        kernel.typeKeys("1234E");
        wrapper.pay(100, null, null);
        rec.await("removeCard");
        assertEquals(List.of("detected true", "pin?", "pinData false", "pinContainer", "+", "+", "+", "+", "result 0/0",
                "removeCard"), rec.events);
    }

    @Test
    void cancelCardReadEndsTheWaitForACard() throws Exception {
        wrapper.pay(100, null, null);
        rec.await("insertCard");
        // cancelCardRead starts a new flow in the kernel, so the waiting awaitCard returns null,
        // and the card presented later runs nothing.
        wrapper.cancelCardRead();
        kernel.present(chip(chipTags(), MC_CREDIT));
        pause(300);
        assertEquals(List.of("insertCard"), rec.events);
    }

    @Test
    void setupAndTeardown() throws Exception {
        // The track 2 service code is 201, whose leading 2 marks a chip card.
        String[] chipStripe = {null, ";5413330089600010=30122010000000000000?", null};
        // Without fallback enabled, the swipe of a chip card is expected to be refused with
        // -2/-210.
        wrapper.payWithTracks(100, TransTypeEnum.CREDIT, null, chipStripe);
        wrapper.enableMagStripeFallback(true);
        // With fallback enabled, the same tracks are accepted, and the payment is still flagged as
        // an ICC card.
        wrapper.payWithTracks(100, TransTypeEnum.CREDIT, null, chipStripe);
        assertEquals(List.of("result -2/-210", "installment?", "result 0/0"), rec.events);
        assertTrue(rec.paymentInfo.isIccCard());

        wrapper.finish();
        assertNull(wrapper.getPaymentApi());
        // After finish, a late result is expected to be dropped, so the event count stays at the
        // three recorded above.
        wrapper.onResult(Result.builder().resultCode(0).build());
        assertEquals(3, rec.events.size());
    }

    @Test
    void signatureFromTheCardOverridesTheKernelsMethod() throws Exception {
        Map<String, String> tags = chipTags();
        // 0x5E & 0x3F = 0x1E, which is not 0x02, so the kernel asks for no PIN and reports NONE.
        // The test expects SIGNATURE because of the card's CVM code.
        tags.put("9F34", "5E0300");
        // The trailing padding F of the PAN is expected to be removed, leaving 15 digits.
        tags.put("5A", "541333008960001F");
        kernel.present(chip(tags, MC_CREDIT));
        wrapper.pay(100, null, null);
        rec.await("result 0/0");
        assertEquals("541333008960001", rec.paymentInfo.getCardPan());
        assertEquals(AuthMethodEnum.SIGNATURE, rec.paymentInfo.getAuthMethodEnum());
        assertNull(rec.paymentInfo.getEncryptedPin());
    }

    @Test
    void cardDataFallsBackToTrack2AndReadsTheOtherTags() throws Exception {
        Map<String, String> tags = chipTags();
        // With 5A, 5F24 and 57 gone, the PAN, expiry and track 2 are expected to come from tag
        // DF8101 instead; without 9F34, the kernel reads 00 and reports NONE.
        tags.remove("5A");
        tags.remove("5F24");
        tags.remove("57");
        tags.remove("9F34");
        tags.put("DF8101", "3B353431333333303038393630303031303D33303132323031303F");
        tags.put("9F12", "4372E96469746F");
        tags.put("9F11", "01");
        kernel.present(SimulatedCard.chip(CardInfo.CaptureModeEnum.PICC, tags, new br.com.calnolio.payment.domain.datamodel.CandidateAppInfo(MC_CREDIT, "MC")));
        // A one-element array lets the lambda store a result, since Java lambdas can capture only
        // effectively final locals.
        String[] label = new String[1];
        // The label is read during online processing, while the flow and its tags are still live.
        rec.onOnline = () -> label[0] = ExtPosAndroidWrapperKt.getAppLabel(wrapper);
        wrapper.pay(100, null, null);
        rec.await("result 0/0");

        PaymentInfo info = rec.paymentInfo;
        assertEquals("Crédito", label[0]);
        assertEquals("5413330089600010", info.getCardPan());
        assertEquals("3012", info.getCardExpireDate());
        assertEquals("5413330089600010=30122010", info.getCardTrack2Data());
        assertEquals("TEST CARD", info.getCardHolderName());
        assertEquals("01", info.getCardSequenceNumber());
        // 0986 is the currency that StandInKernel always puts in 5F2A.
        assertEquals("0986", info.getTransactionCurrencyCode());
        assertEquals(CardInfo.CaptureModeEnum.PICC, info.getCardEntryMode());
        assertEquals(AuthMethodEnum.NONE, info.getAuthMethodEnum());
        // For this contactless card the test expects 9F7C, from the brand's second extra-tag
        // array, after 9F6E; the contact test above expects only 9F6E.
        assertTrue(info.getIccRelatedData().endsWith("9F6E04207000009F7C020102"));
    }
}

/*
 * Checks the wrapper's payment rules on a StandInKernel with scripted cards: app offering and
 * index mapping, result codes for selection, stripe, CVV and online failures, service codes,
 * installments, app labels, brand lookup, CVM mapping, card removal mid-flow and unreadable
 * tracks. Most tests pay through the two helpers and compare the events in rec, either in order or
 * only the last one.
 */
package br.com.calnolio.posandroid.emv;

import br.com.calnolio.payment.domain.datamodel.BrandData;
import br.com.calnolio.payment.domain.datamodel.CandidateAppInfo;
import br.com.calnolio.payment.domain.datamodel.CardInfo;
import br.com.calnolio.payment.domain.datamodel.Installment;
import br.com.calnolio.payment.domain.datamodel.PaymentOnlineResult;
import br.com.calnolio.payment.domain.datamodel.PinCryptInfo;
import br.com.calnolio.payment.domain.enums.AuthMethodEnum;
import br.com.calnolio.payment.domain.enums.TransTypeEnum;
import br.com.calnolio.payment.domain.mapping.BrandInfo;
import br.com.calnolio.terminal.SimulatedCard;
import br.com.calnolio.terminal.StandInKernel;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import static br.com.calnolio.payment.domain.datamodel.PaymentOnlineResult.OnlineResult.DENIED;
import static br.com.calnolio.payment.domain.datamodel.PaymentOnlineResult.OnlineResult.FAILED;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The rules and error paths that the jobs rest on.
 */
class PaymentRulesTest extends WrapperTestBase {

    /**
     * Waits for the expected event because chip flows report from the kernel's thread, then
     * returns the selected AID, or null if none was selected.
     */
    private String payChip(TransTypeEnum transType, String expected, String... aids) throws Exception {
        rec.events.clear();
        kernel.present(chip(chipTags(), aids));
        wrapper.pay(100, transType, null);
        rec.await(expected);
        return rec.selected == null ? null : rec.selected.getAid();
    }

    /**
     * Takes the last event without waiting, so it relies on the stripe path reporting before
     * payWithTracks returns.
     */
    private String payWithTracks(TransTypeEnum transType, Installment installment, String track2) throws Exception {
        rec.events.clear();
        wrapper.payWithTracks(100, transType, installment, new String[]{VISA_TRACK1, track2, null});
        return rec.events.get(rec.events.size() - 1);
    }

    @Test
    void appSelectionHandsTheKernelTheIndexOfTheChosenApp() throws Exception {
        // With no transaction type the listener is offered nothing, yet the second card app is
        // selected.
        assertEquals(MC_CREDIT + "01", payChip(null, "result 0/0", MC_CREDIT, MC_CREDIT + "01"));
        assertNull(rec.offered);

        rec.appIndex = 1;
        // CREDIT drops MC_DEBIT, so the listener sees two apps; its index 1 is MC_CREDIT02, which
        // is index 2 on the card, and the card index is what the kernel gets.
        assertEquals(MC_CREDIT + "02", payChip(TransTypeEnum.CREDIT, "result 0/0", MC_DEBIT, MC_CREDIT + "01", MC_CREDIT + "02"));
        assertEquals(List.of(MC_CREDIT + "01", MC_CREDIT + "02"), rec.offered.stream().map(CandidateAppInfo::getAid).toList());
        assertEquals("Credito MC", rec.offered.get(1).getAppLabel());
    }

    @Test
    void appSelectionErrors() throws Exception {
        connect(new StandInKernel(false), List.of("A000000025", MC_CREDIT, MC_DEBIT));
        // No app of the requested type gives -2/-200; an app whose brand is not in the brand table
        // gives -2/-201.
        payChip(TransTypeEnum.DEBIT, "result -2/-200", MC_CREDIT);
        payChip(null, "result -2/-201", "A00000002501");
        assertNull(wrapper.onlineProc(new PinCryptInfo(CardInfo.CaptureModeEnum.PICC, AuthMethodEnum.NONE, null, null)));
        // -202 cancels; index 2 lies outside the apps offered and gives -2/-207.
        rec.appIndex = -202;
        payChip(null, "result -2/-202", MC_CREDIT, MC_DEBIT);
        rec.appIndex = 2;
        payChip(null, "result -2/-207", MC_CREDIT, MC_DEBIT);
        assertNull(rec.paymentInfo);
    }

    @Test
    void magstripeRules() throws Exception {
        // PAN prefix 6011 matches no BrandInfo brand, which gives the same -2/-201 as an
        // unconfigured AID.
        assertEquals("result -2/-201", payWithTracks(null, null, ";6011000990139424=30121010000000000000?"));
        assertEquals("result -4/-40", payWithTracks(null, null, null));
        // This track parses with a null service code, yet without a transaction type it fails with
        // -4/-40; as DEBIT it succeeds.
        assertEquals("result -4/-40", payWithTracks(null, null, ";4761739001010010=3012?"));
        kernel.typeKeys("1234E");
        assertEquals("result 0/0", payWithTracks(TransTypeEnum.DEBIT, null, ";4761739001010010=3012?"));
        rec.paymentInfo = null;
        rec.cvv = " ";
        // Blank and non-digit CVVs fail before the online step, so paymentInfo stays null.
        assertEquals("result -2/-205", payWithTracks(TransTypeEnum.CREDIT, null, VISA_TRACK2));
        rec.cvv = "12a";
        assertEquals("result -2/-206", payWithTracks(TransTypeEnum.CREDIT, null, VISA_TRACK2));
        assertNull(rec.paymentInfo);

        rec.cvv = "123";
        kernel.typeKeys("1234E");
        // With no transaction type the stripe payment resolves to CREDIT.
        assertEquals("result 0/0", payWithTracks(null, null, VISA_TRACK2));
        assertEquals(TransTypeEnum.CREDIT, rec.paymentInfo.getTransactionType());
        rec.online = new PaymentOnlineResult(DENIED);
        assertEquals("result -6/0", payWithTracks(TransTypeEnum.CREDIT, null, VISA_TRACK2));
        rec.online = new PaymentOnlineResult(FAILED, "91");
        assertEquals("result -8/0", payWithTracks(TransTypeEnum.CREDIT, null, VISA_TRACK2));
        rec.online = null;
        assertEquals("result -2/-209", payWithTracks(TransTypeEnum.CREDIT, null, VISA_TRACK2));
    }

    @Test
    void serviceCodeRules() throws Exception {
        // In these cases a first digit of 2 or 6 marks a chip card, and a third digit of 0, 5 or 6
        // asks for a PIN.
        assertTrue(wrapper.isIccCard("201"));
        assertTrue(wrapper.isIccCard("601"));
        assertFalse(wrapper.isIccCard("101"));
        assertFalse(wrapper.isPinRequired("101"));
        assertFalse(wrapper.isPinRequired("124"));
        assertTrue(wrapper.isPinRequired("206"));
        assertTrue(wrapper.isPinRequired("220") && wrapper.isPinRequired("225"));

        kernel.typeKeys("1234E");
        // Service code 106 has first digit 1, so no chip, and third digit 6, so a PIN is taken,
        // with one "+" per queued digit.
        payWithTracks(TransTypeEnum.CREDIT, null, ";4761739001010010=30121060000000000000?");
        assertEquals(List.of("installment?", "pin?", "pinData true", "+", "+", "+", "+", "result 0/0"), rec.events);
        assertEquals(AuthMethodEnum.ONLINE, rec.paymentInfo.getAuthMethodEnum());
        assertEquals("FFFF9876543210E00001", rec.paymentInfo.getKsn());
    }

    @Test
    void installments() throws Exception {
        // A given Installment skips the prompt, and its 6 and ISSUER reach paymentInfo; a null one
        // asks the listener.
        payWithTracks(TransTypeEnum.CREDIT, new Installment(6, "ISSUER"), VISA_TRACK2);
        assertEquals(List.of("cvv?", "result 0/0"), rec.events);
        assertEquals(6, rec.paymentInfo.getInstallmentsCount());
        assertEquals("ISSUER", rec.paymentInfo.getInstallmentsType());

        rec.installment = new Installment(3, "MERCHANT");
        payWithTracks(TransTypeEnum.CREDIT, null, VISA_TRACK2);
        assertEquals(3, rec.paymentInfo.getInstallmentsCount());

        kernel.typeKeys("1234E");
        // DEBIT has no prompt here; the null Installment reads as count 0 and type NONE.
        payWithTracks(TransTypeEnum.DEBIT, null, VISA_TRACK2);
        assertFalse(rec.events.contains("installment?"));
        assertEquals("NONE", rec.paymentInfo.getInstallmentsType());
        assertEquals(0, rec.paymentInfo.getInstallmentsCount());
    }

    @Test
    void appLabelPrefersTheNameInTheIssuersCodeTable() {
        byte[] label = "VISA".getBytes(StandardCharsets.ISO_8859_1);
        byte[] name = "Crédito".getBytes(StandardCharsets.ISO_8859_1);
        // Index 1 decodes the name as ISO-8859-1; 0 and 11 fall outside 1..10 and an empty name is
        // skipped, so the label wins.
        assertEquals("Crédito", CandidateAppInfo.CREATOR.makeAppLabel(label, name, (byte) 1));
        assertEquals("VISA", CandidateAppInfo.CREATOR.makeAppLabel(label, name, (byte) 0));
        assertEquals("VISA", CandidateAppInfo.CREATOR.makeAppLabel(label, name, (byte) 11));
        assertEquals("VISA", CandidateAppInfo.CREATOR.makeAppLabel(label, new byte[0], (byte) 1));
        assertEquals("", CandidateAppInfo.CREATOR.makeAppLabel(null, null, (byte) 1));
    }

    @Test
    void brandLookupByAidAndByPan() {
        // The AID's RID decides even though this PAN's 54 lies in another brand's 51-55 range.
        assertEquals(BrandInfo.Brand.VISA, wrapper.getBrandByAidPan("A0000000031010", "5413330089600010"));
        // With no RID match the PAN decides, its prefix compared as a string of the range's
        // length: 2221 and 2720 are inclusive ends, and 2721 matches nothing.
        assertEquals(BrandInfo.Brand.MASTERCARD, wrapper.getBrandByAidPan("", "2221000000000009"));
        assertEquals(BrandInfo.Brand.MASTERCARD, wrapper.getBrandByAidPan(null, "2720990000000007"));
        assertEquals(BrandInfo.Brand.AMEX, wrapper.getBrandByAidPan(null, "371449635398431"));
        assertNull(wrapper.getBrandByAidPan(null, "2721000000000004"));

        // MC_DEBIT01 starts with the configured MC_DEBIT app, whose type, transTypeId parsed to 4,
        // and label come back.
        BrandData debit = wrapper.getBrand(MC_DEBIT + "01", null);
        assertEquals(TransTypeEnum.DEBIT, debit.getTransType());
        assertEquals(4, debit.getTransactionTypeId());
        assertEquals("Debito MC", debit.getAppLabel());
        // A known RID without a matching app keeps the brand with a null type; an unconfigured
        // brand gives null.
        assertNull(wrapper.getBrand("A0000000049999", null).getTransType());
        assertNull(wrapper.getBrand("A00000002501", null));
        assertEquals(2, wrapper.getBrandDataByPan("4761739001010010").getCandidateAppInfoList().size());
    }

    @Test
    void cvmCodeToAuthMethod() {
        // getByCode masks with 0x3F, so 0x45 reads as 0x05 and 0x5F as 0x1F; 0x3F matches no
        // method and the test still expects NONE.
        Map<Integer, AuthMethodEnum> expected = Map.of(0x03, AuthMethodEnum.SIGNATURE, 0x45, AuthMethodEnum.SIGNATURE,
                0x1E, AuthMethodEnum.SIGNATURE, 0x5F, AuthMethodEnum.BYPASS, 0x02, AuthMethodEnum.NONE, 0x3F, AuthMethodEnum.NONE);
        expected.forEach((code, method) ->
                assertEquals(method, AuthMethodEnumMapper.convert(CardholderVerificationMethod.getByCode(code)), "code " + code));
        assertNull(CardholderVerificationMethod.getByCode(0x10));
    }

    @Test
    void cardPulledMidFlowEndsItWithReversalOnceOnline() throws Exception {
        // Removes the card, waits for its removal callback, then pauses so the flow can post the
        // rest of its events.
        Runnable pullCard = () -> {
            kernel.remove();
            rec.await("cardRemoved");
            pause(100);
        };
        // Pulled after app selection, the payment puts -4/-44 before the removal notice, and the
        // installment prompt still follows.
        rec.onSelected = pullCard;
        payChip(TransTypeEnum.CREDIT, "installment?", MC_CREDIT);
        pause(100);
        assertEquals(List.of("detected true", "result -4/-44", "cardRemoved", "installment?"), rec.events);

        rec.onSelected = () -> { };
        // Pulled during the online step, the payment ends with -4/-47 after the installment
        // prompt.
        rec.onOnline = pullCard;
        payChip(TransTypeEnum.CREDIT, "cardRemoved", MC_CREDIT);
        pause(200);
        assertEquals(List.of("detected true", "installment?", "result -4/-47", "cardRemoved"), rec.events);
    }

    @Test
    void unreadableCardsAreReportedAsErrors() throws Exception {
        // Track 2 lacks an '=' or 'D' separator, so it fails to parse, giving -4/-40 and then the
        // removal prompt.
        kernel.present(SimulatedCard.magnetic(null, ";4761739001010010?", null));
        wrapper.readCardInfo(rec);
        rec.await("removeCard");
        assertEquals(List.of("reading", "error -4/-40", "removeCard"), rec.events);
        rec.events.clear();
        // The card stays presented: with validation, detectCard fails the same way; without it,
        // only MAG capture is reported.
        wrapper.detectCard(rec, true);
        rec.await("error -4/-40");
        wrapper.detectCard(rec, false);
        rec.await("detected MAG");
    }
}

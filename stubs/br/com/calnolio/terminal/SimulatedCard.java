/*
 * Stand-in for a payment card, presented to the StandInKernel: a chip card read by contact (ICC)
 * or contactless (PICC) with its EMV tags (hex values) and its apps (AID and label), or a magnetic
 * stripe with its three tracks.
 */
package br.com.calnolio.terminal;

import br.com.calnolio.payment.domain.datamodel.CandidateAppInfo;
import br.com.calnolio.payment.domain.datamodel.CardInfo.CaptureModeEnum;

import java.util.List;
import java.util.Map;

public record SimulatedCard(CaptureModeEnum mode, Map<String, String> tags, List<CandidateAppInfo> apps, String[] tracks) {

    public static SimulatedCard chip(CaptureModeEnum mode, Map<String, String> tags, CandidateAppInfo... apps) {
        return new SimulatedCard(mode, tags, List.of(apps), null);
    }

    public static SimulatedCard magnetic(String... tracks) {
        return new SimulatedCard(CaptureModeEnum.MAG, Map.of(), List.of(), tracks);
    }
}

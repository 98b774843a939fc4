package br.com.calnolio.payment.domain.utils;

import br.com.calnolio.payment.domain.datamodel.CardInfo;
import br.com.calnolio.payment.domain.exception.PalException;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Utils {

    // Track 1 (format B): %B PAN ^ NAME ^ YYMM service code, start sentinel optional.
    private static final Pattern TRACK1 = Pattern.compile("^%?B(\\d{12,19})\\^([^^]*)\\^");
    // Track 2 or its chip equivalent: PAN, '=' or 'D', YYMM, service code; sentinel and service code optional.
    private static final Pattern TRACK2 = Pattern.compile("^;?(\\d{12,19})[=D](\\d{4})(\\d{3})?");

    private Utils() {
    }

    /**
     * Returns [PAN, holder name, expiry YYMM, service code, sequence number]. Track 2 is required;
     * the holder name comes from track 1 when it is there, and a stripe holds no sequence number.
     */
    public static String[] parseAndValidateTracks(String[] tracks) throws PalException {
        if (tracks == null || tracks.length < 3) {
            throw new PalException(-4, -40, CardInfo.CaptureModeEnum.MAG.name());
        }
        String[] trackInfo = new String[5];
        fillPropertiesUsingTrack2(tracks[1], trackInfo);
        Matcher track1 = tracks[0] == null ? null : TRACK1.matcher(tracks[0]);
        if (track1 != null && track1.find()) {
            trackInfo[1] = track1.group(2).trim();
        }
        return trackInfo;
    }

    /**
     * Fills PAN [0], expiry [2] and service code [3] from track 2; the service code stays null when
     * the track has none.
     */
    public static void fillPropertiesUsingTrack2(String track2, String[] trackInfo) throws PalException {
        Matcher matcher = track2 == null ? null : TRACK2.matcher(track2.toUpperCase());
        if (matcher == null || !matcher.find()) {
            throw new PalException(-4, -40, CardInfo.CaptureModeEnum.MAG.name());
        }
        trackInfo[0] = matcher.group(1);
        trackInfo[2] = matcher.group(2);
        trackInfo[3] = matcher.group(3);
    }

    /**
     * Drops the 'F' nibbles that pad a PAN to whole bytes.
     */
    public static String removePaddingFromPan(String pan) {
        return pan.replaceAll("[Ff]+$", "");
    }

    public static byte[] hexStringToByteArray(String hex) {
        return HexFormat.of().parseHex(hex);
    }

    public static String hexStringToAscii(String hex) {
        return new String(hexStringToByteArray(hex), StandardCharsets.ISO_8859_1);
    }

    /**
     * Replaces the last literal occurrence of target.
     */
    public static String replaceLast(String text, String target, String replacement) {
        int index = text.lastIndexOf(target);
        return index < 0 ? text : text.substring(0, index) + replacement + text.substring(index + target.length());
    }
}

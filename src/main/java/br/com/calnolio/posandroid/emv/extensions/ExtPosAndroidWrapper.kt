/*
 * Extension members on PosAndroidWrapper read card data from the EMV kernel through
 * paymentApi.getTLVByEmvTag and turn the hex values into strings for the payment flow. Optional
 * fields such as the AID, sequence number and holder name catch PalException, log it and return an
 * empty string. PAN, expiry date and CVM treat only the error with code -3 and category -35 as
 * "tag absent": they fall back to track 2 data or NONE, and rethrow any other error.
 * hasCheckApplicationSelectionNotBeenPerformed reports true while currentBrandData is null, and
 * getIccRelatedData dereferences currentBrandData, so it belongs after that check passes.
 */
package br.com.calnolio.posandroid.emv.extensions

import br.com.calnolio.payment.domain.constants.EmvTags
import br.com.calnolio.payment.domain.datamodel.CandidateAppInfo
import br.com.calnolio.payment.domain.datamodel.CardInfo
import br.com.calnolio.payment.domain.datamodel.PinCryptInfo
import br.com.calnolio.payment.domain.enums.AuthMethodEnum
import br.com.calnolio.payment.domain.exception.PalException
import br.com.calnolio.payment.domain.utils.Utils
import br.com.calnolio.posandroid.emv.AuthMethodEnumMapper
import br.com.calnolio.posandroid.emv.CardholderVerificationMethod
import br.com.calnolio.posandroid.emv.PosAndroidWrapper

fun PosAndroidWrapper.hasCheckApplicationSelectionNotBeenPerformed(): Boolean = currentBrandData == null

val PosAndroidWrapper.aid: String
    get() {
        // Starts empty so a failed read yields "" instead of an exception.
        var aid = ""
        try {
            aid = paymentApi.getTLVByEmvTag(EmvTags.APPLICATION_ID)
        } catch (palException: PalException) {
            PosAndroidWrapper.logger.error("Could not get card aid info ")
        }
        return aid
    }

val PosAndroidWrapper.appLabel: String
    get() {
        // Each of the three reads fails on its own: a missing label or preferred name becomes null
        // and a missing code table index becomes 0, and makeAppLabel is still called with whatever
        // was read.
        val applicationLabel: ByteArray? = try {
            Utils.hexStringToByteArray(
                paymentApi.getTLVByEmvTag("50")
            )
        } catch (palException: PalException) {
            PosAndroidWrapper.logger.error("Failed to read APPLICATION_LABEL")
            null
        }

        val appPreferredName: ByteArray? = try {
            Utils.hexStringToByteArray(
                paymentApi.getTLVByEmvTag("9F12")
            )
        } catch (palException: PalException) {
            PosAndroidWrapper.logger.error("Failed to read APPLICATION_PREFERRED_NAME")
            null
        }

        // Only the first byte of the tag is used, and an empty value also gives 0.
        val issuerCodeTableIndex: Byte = try {
            Utils.hexStringToByteArray(
                paymentApi.getTLVByEmvTag(EmvTags.ISSUER_CODE_TABLE_INDEX)
            ).firstOrNull() ?: 0
        } catch (palException: PalException) {
            PosAndroidWrapper.logger.error("Failed to read ISSUER_CODE_TABLE_INDEX")
            0
        }
        return CandidateAppInfo.makeAppLabel(applicationLabel, appPreferredName, issuerCodeTableIndex)
    }

val PosAndroidWrapper.pan: String
    get() {
        val pan: String = try {
            paymentApi.getTLVByEmvTag(EmvTags.PAN)
        } catch (panNotFoundException: PalException) {
            // The code -3 with category -35 pair is the one case handled here. The PAN is then cut
            // from track 2, and every other PalException propagates to the caller.
            if (panNotFoundException.code == -3 && panNotFoundException.categoryCode == -35) {
                getPanByFallbackOnTrack2(track2Data)
            } else {
                throw panNotFoundException
            }
        }
        // Padding is stripped whichever source supplied the PAN.
        return Utils.removePaddingFromPan(pan)
    }

val PosAndroidWrapper.track2Data: String
    get() {
        var track2DataString = ""
        try {
            // Any Exception is swallowed, not just PalException, so a failed read or hex
            // conversion just leaves the string empty for the next source.
            track2DataString = Utils.hexStringToAscii(paymentApi.getTLVByEmvTag(EmvTags.PSEUDO_TRACK2))
        } catch (ignored: Exception) {
        }

        // The pseudo track 2 comes wrapped in sentinel characters
        if (track2DataString.isNotEmpty()) {
            // Removes one character from each end, e.g. ";1234=5678?" becomes "1234=5678".
            track2DataString = track2DataString.drop(1).dropLast(1)
        }

        // The plain track 2 tag is read only when the pseudo track 2 gave nothing, and the
        // magstripe tag only when both gave nothing.
        if (track2DataString.isEmpty()) {
            try {
                track2DataString = paymentApi.getTLVByEmvTag(EmvTags.TRACK2_DATA)
            } catch (ignored: Exception) {
            }
        }

        if (track2DataString.isEmpty()) {
            try {
                track2DataString = paymentApi.getTLVByEmvTag(EmvTags.TRACK2_DATA_MS)
            } catch (ignored: Exception) {
            }
        }
        // Upper-casing comes first so a lowercase "f" is also matched by the "F" passed to
        // Utils.replaceLast.
        return Utils.replaceLast(track2DataString.toUpperCase(), "F", "")
    }

fun PosAndroidWrapper.getIccRelatedData(pinCryptoInfo: PinCryptInfo): String {
    // Magstripe capture modes carry no chip data, so they get an empty string.
    if (pinCryptoInfo.captureMode !in listOf(CardInfo.CaptureModeEnum.MAG, CardInfo.CaptureModeEnum.PICC_MAG)) {
        // Standard tags come first, then brand-specific tags, then contactless-only tags for PICC,
        // all concatenated in that order.
        var iccRelatedData = getTlvFromTags(EmvTags.STANDARD_EMV_TAGS_BYTE_55)
        val extraIccRelatedData = currentBrandData.extraIccRelatedTags
        if (extraIccRelatedData.isNullOrEmpty().not()) {
            iccRelatedData += getTlvFromTags(extraIccRelatedData!!)
        }
        if (pinCryptoInfo.captureMode == CardInfo.CaptureModeEnum.PICC) {
            val extraPiccRelatedData = currentBrandData.extraPiccRelatedTags
            if (extraPiccRelatedData.isNullOrEmpty().not()) {
                iccRelatedData += getTlvFromTags(extraPiccRelatedData!!)
            }
        }
        return iccRelatedData
    }
    return ""
}

val PosAndroidWrapper.expiryDate: String
    get() {
        return try {
            paymentApi.getTLVByEmvTag(EmvTags.EXPIRATION_DATE)
        } catch (palException: PalException) {
            if (palException.code == -3 && palException.categoryCode == -35) {
                // Same absent-tag rule as for the PAN, taking the expiry from the track 2 field
                // after the separator.
                getExpiryDateByFallbackOnTrack2(track2Data)
            } else {
                throw palException
            }
        }
    }

val PosAndroidWrapper.cardHolderName: String
    get() {
        try {
            val cardHolderEncoded = paymentApi.getTLVByEmvTag("5F20")
            // Requires at least two hex digits, i.e. one full byte, before decoding. The trim
            // drops spaces and control characters at both ends.
            if (cardHolderEncoded.isNullOrEmpty().not() && cardHolderEncoded!!.length > 1) {
                return Utils.hexStringToAscii(cardHolderEncoded).trim { it <= ' ' }
            }
        } catch (palException: PalException) {
            PosAndroidWrapper.logger.error("Could not get CardHolderName Info ")
        }
        return ""
    }

val PosAndroidWrapper.cardSequenceNumber: String
    get() {
        var cardSequenceNumber = ""
        try {
            cardSequenceNumber = paymentApi.getTLVByEmvTag(EmvTags.PAN_SEQUENCE_NUMBER)
        } catch (palException: PalException) {
            PosAndroidWrapper.logger.error("Could not get card sequence number info ")
        }
        return cardSequenceNumber
    }

val PosAndroidWrapper.authMethodEnum: AuthMethodEnum
    get() {
        return try {
            // Takes the first byte of the CVM results as hex, e.g. "1E0300" gives "1E", which is
            // 30. A null value returns NONE.
            val cvmCode = cvmResults?.substring(0, 2)?.let { Integer.parseInt(it, 16) } ?: return AuthMethodEnum.NONE
            AuthMethodEnumMapper.convert(CardholderVerificationMethod.getByCode(cvmCode))
        }
        catch (palException: PalException) {
            when {
                palException.code == -3 && palException.categoryCode == -35 -> {
                    AuthMethodEnum.NONE
                }
                else -> {
                    throw palException
                }
            }
        }
    }

val PosAndroidWrapper.cvmResults: String?
    get() = paymentApi.getTLVByEmvTag("9F34")

val PosAndroidWrapper.transactionCurrencyCode: String?
    get() = paymentApi.getTLVByEmvTag("5F2A")

private fun getPanByFallbackOnTrack2(track2Data: String): String {
    return try {
        // Track 2 uses "=" or "D" as separator, e.g. "4111111111111111D2512101" splits into
        // "4111111111111111" and "2512101", and the first part is the PAN.
        val dataArray = track2Data.split("[=D]".toRegex())
        dataArray[0]
    } catch (palException: PalException) {
        throw PalException(-2, -209)
    }
}

private fun getExpiryDateByFallbackOnTrack2(track2Data: String): String {
    val dataArray: List<String> = track2Data.split("[=D]".toRegex())
    // The first four characters after the separator are the expiry, e.g. "2512101" gives "2512".
    return dataArray[1].substring(0, 4)
}

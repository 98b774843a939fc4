/*
 * Names EMV tags by their hex strings, both as single constants and as an ordered array of
 * twenty-one standard tags.
 */
package br.com.calnolio.payment.domain.constants

object EmvTags {
    const val APPLICATION_ID = "4F"
    const val ISSUER_CODE_TABLE_INDEX = "9F11"
    const val PAN = "5A"

    /** Terminal-proprietary tag holding track 2 as ASCII, between its start and end sentinels. */
    const val PSEUDO_TRACK2 = "DF8101"
    const val TRACK2_DATA = "57"
    const val TRACK2_DATA_MS = "9F6B"
    const val EXPIRATION_DATE = "5F24"
    const val PAN_SEQUENCE_NUMBER = "5F34"

    /**
     * Held as an array, since const allows only primitives and strings.
     */
    val STANDARD_EMV_TAGS_BYTE_55 = arrayOf(
        "82", "84", "95", "9A", "9C", "5F2A", "5F34", "9F02", "9F03", "9F09", "9F10", "9F1A",
        "9F1E", "9F26", "9F27", "9F33", "9F34", "9F35", "9F36", "9F37", "9F41"
    )
}

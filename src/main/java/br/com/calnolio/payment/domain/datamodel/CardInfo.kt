/*
 * The result of a card read: the capture mode, plus a nullable PAN, expiry and holder name.
 */
package br.com.calnolio.payment.domain.datamodel

data class CardInfo(
    val captureMode: CaptureModeEnum,
    val pan: String?,
    val expiryDate: String?,
    val cardHolderName: String?
) {
    enum class CaptureModeEnum { MAG, ICC, PICC, PICC_MAG }
}

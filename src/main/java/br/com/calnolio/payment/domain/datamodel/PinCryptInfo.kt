/*
 * Capture mode, verification method, and a nullable KSN and encrypted PIN for the online step.
 */
package br.com.calnolio.payment.domain.datamodel

import br.com.calnolio.payment.domain.enums.AuthMethodEnum

data class PinCryptInfo(
    val captureMode: CardInfo.CaptureModeEnum,
    val authMethodEnum: AuthMethodEnum,
    val ksn: String?,
    val encryptedPin: String?
)

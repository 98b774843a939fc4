/*
 * The online outcome, approved, denied or failed, with an optional result code.
 */
package br.com.calnolio.payment.domain.datamodel

data class PaymentOnlineResult @JvmOverloads constructor(val onlineResult: OnlineResult?, val resultCode: String? = null) {
    enum class OnlineResult { APPROVED, DENIED, FAILED }
}

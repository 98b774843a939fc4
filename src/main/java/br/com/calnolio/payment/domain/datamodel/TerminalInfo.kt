/*
 * Terminal setup for init: merchant id, magstripe fallback switch and brand table.
 */
package br.com.calnolio.payment.domain.datamodel

data class TerminalInfo(
    val merchantId: String?,
    val isMagStripeFallbackEnabled: Boolean,
    val brandDataList: List<BrandData>
)

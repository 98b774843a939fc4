package br.com.calnolio.payment.domain.datamodel

import br.com.calnolio.payment.domain.enums.TransTypeEnum

/**
 * One brand of the terminal's brand table. transType, transactionTypeId and appLabel are filled
 * when the brand is resolved for one of its apps.
 */
data class BrandData @JvmOverloads constructor(
    val brandName: String?,
    val paymentBusinessModel: String?,
    val candidateAppInfoList: MutableList<CandidateAppInfo>?,
    val extraIccRelatedTags: Array<String>? = null,
    val extraPiccRelatedTags: Array<String>? = null,
    val transType: TransTypeEnum? = null,
    val transactionTypeId: Int = 0,
    val appLabel: String? = null
)

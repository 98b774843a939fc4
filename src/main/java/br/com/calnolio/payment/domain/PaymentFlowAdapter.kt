package br.com.calnolio.payment.domain

import br.com.calnolio.payment.domain.datamodel.BrandData
import br.com.calnolio.payment.domain.datamodel.CandidateAppInfo
import br.com.calnolio.payment.domain.datamodel.TerminalInfo
import br.com.calnolio.payment.domain.enums.TransTypeEnum
import br.com.calnolio.payment.domain.exception.PalException
import br.com.calnolio.payment.domain.interfaces.PaymentListener
import br.com.calnolio.payment.domain.mapping.BrandInfo

/**
 * Base of every payment flow: it keeps the caller's listener and resolves brands and apps against
 * the terminal's brand table.
 */
open class PaymentFlowAdapter {

    @JvmField
    protected var paymentListener: PaymentListener? = null

    private var brandDataList: List<BrandData> = emptyList()

    fun setPaymentListener(paymentListener: PaymentListener?) {
        this.paymentListener = paymentListener
    }

    open fun init(terminalInfo: TerminalInfo) {
        brandDataList = terminalInfo.brandDataList
    }

    open fun finish() {
        paymentListener = null
        brandDataList = emptyList()
    }

    /**
     * The brand whose RID starts the AID; when none does, the brand whose PAN prefix matches.
     */
    protected open fun getBrandByAidPan(aid: String?, pan: String?): BrandInfo.Brand? =
        BrandInfo.Brand.values().firstOrNull { aid != null && aid.startsWith(it.rid) }
            ?: BrandInfo.Brand.values().firstOrNull { it.matchesPan(pan) }

    /**
     * The configured brand resolved for its first app whose AID starts the card's AID, or with no
     * transaction type when no app matches. Null when the brand is not configured.
     */
    protected open fun getBrand(aid: String?, pan: String?): BrandData? {
        val brandData = brandDataOf(getBrandByAidPan(aid, pan)) ?: return null
        val app = brandData.candidateAppInfoList?.firstOrNull { it.aid != null && aid?.startsWith(it.aid) == true }
            ?: return brandData.copy(transType = null)
        return brandData.copy(transType = app.transTypeEnum, transactionTypeId = app.transTypeId?.toInt() ?: 0, appLabel = app.appLabel)
    }

    protected open fun getBrandDataByPan(pan: String?): BrandData? = brandDataOf(getBrandByAidPan(null, pan))

    @Throws(PalException::class)
    protected open fun getCandidateAppIndexesByTransactionType(
        candidateAppInfos: Array<CandidateAppInfo>,
        transType: TransTypeEnum?
    ): Map<Int, CandidateAppInfo> {
        val found = LinkedHashMap<Int, CandidateAppInfo>()
        candidateAppInfos.forEachIndexed { index, app ->
            if (getBrand(app.aid, null)?.transType == transType) found[index] = app
        }
        return found
    }

    protected open fun updateCandidateAppInfoAppLabel(candidateAppInfos: Array<CandidateAppInfo>) {
        candidateAppInfos.forEach { app -> getBrand(app.aid, null)?.appLabel?.let { app.appLabel = it } }
    }

    private fun brandDataOf(brand: BrandInfo.Brand?): BrandData? =
        brand?.let { brandDataList.firstOrNull { it.brandName == brand.name } }
}

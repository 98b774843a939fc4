package br.com.calnolio.payment.domain.datamodel

import br.com.calnolio.payment.domain.enums.TransTypeEnum
import java.nio.charset.Charset

class CandidateAppInfo @JvmOverloads constructor(
    val aid: String?,
    var appLabel: String?,
    val transTypeEnum: TransTypeEnum? = null,
    val transTypeId: String? = null,
    val isPinRequired: Boolean = false,
    val isPromptCvv: Boolean = false
) {
    companion object CREATOR {
        fun alphaComparator(): Comparator<CandidateAppInfo> = compareBy { it.appLabel }

        /**
         * The application preferred name (9F12) is shown only when the issuer code table index
         * (9F11) names an ISO 8859 part from 1 to 10 that this runtime can decode; otherwise the
         * application label (50) is shown.
         */
        fun makeAppLabel(applicationLabel: ByteArray?, appPreferredName: ByteArray?, issuerCodeTableIndex: Byte): String {
            val charsetName = "ISO-8859-$issuerCodeTableIndex"
            return when {
                appPreferredName != null && appPreferredName.isNotEmpty() && issuerCodeTableIndex in 1..10
                        && Charset.isSupported(charsetName) -> String(appPreferredName, Charset.forName(charsetName))
                applicationLabel != null -> String(applicationLabel, Charsets.ISO_8859_1)
                else -> ""
            }
        }
    }
}

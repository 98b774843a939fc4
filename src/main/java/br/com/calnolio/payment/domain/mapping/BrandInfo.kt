package br.com.calnolio.payment.domain.mapping

class BrandInfo {

    /**
     * The card schemes with their registered application provider identifier (RID) and PAN
     * prefixes; a prefix "51-55" stands for every prefix of that length from 51 to 55.
     */
    enum class Brand(val rid: String, private vararg val panPrefixes: String) {
        VISA("A000000003", "4"),
        MASTERCARD("A000000004", "51-55", "2221-2720"),
        AMEX("A000000025", "34", "37");

        fun matchesPan(pan: String?): Boolean = pan != null && panPrefixes.any {
            val low = it.substringBefore('-')
            pan.length >= low.length && pan.substring(0, low.length) in low..it.substringAfter('-')
        }
    }
}

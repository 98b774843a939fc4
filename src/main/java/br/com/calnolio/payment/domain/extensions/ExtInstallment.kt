/*
 * Null-safe readers for an Installment: a null one reads as count 0 and type NONE.
 */
package br.com.calnolio.payment.domain.extensions

import br.com.calnolio.payment.domain.datamodel.Installment

val Installment?.installmentsCount: Int
    get() = this?.count ?: 0

val Installment?.installmentType: String
    get() = this?.type ?: "NONE"

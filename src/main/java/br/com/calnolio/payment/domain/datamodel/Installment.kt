/*
 * Pairs an installment count with a type string such as MERCHANT or ISSUER.
 */
package br.com.calnolio.payment.domain.datamodel

data class Installment(val count: Int, val type: String)

/*
 * Pairs the AID and CAPK string lists that loadTables receives.
 */
package br.com.calnolio.payment.domain.datamodel

data class KeyTableInfo(val aidList: List<String>, val capkList: List<String>)

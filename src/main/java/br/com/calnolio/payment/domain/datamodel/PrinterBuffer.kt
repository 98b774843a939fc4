/*
 * The text lines of one print job, in the form PrinterApi.print takes.
 */
package br.com.calnolio.payment.domain.datamodel

data class PrinterBuffer(val lines: List<String>)

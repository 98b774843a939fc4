/*
 * Credit or debit; payments may also pass null when no kind is chosen.
 */
package br.com.calnolio.payment.domain.enums;

public enum TransTypeEnum {
    CREDIT,
    DEBIT
}

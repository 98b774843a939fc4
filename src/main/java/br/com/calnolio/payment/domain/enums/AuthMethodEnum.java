/*
 * Verification outcomes; the tests map CVM codes onto these four values.
 */
package br.com.calnolio.payment.domain.enums;

public enum AuthMethodEnum {
    NONE,
    ONLINE,
    SIGNATURE,
    BYPASS
}

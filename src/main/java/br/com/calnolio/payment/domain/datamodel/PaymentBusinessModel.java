/*
 * Two business models; BrandData keeps the same names as plain strings.
 */
package br.com.calnolio.payment.domain.datamodel;

public enum PaymentBusinessModel {
    ACQUIRER,
    SUB_ACQUIRER
}

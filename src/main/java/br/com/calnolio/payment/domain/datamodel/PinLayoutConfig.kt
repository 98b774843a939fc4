/*
 * Memberless type that onInsertPassword returns and showPinData receives.
 */
package br.com.calnolio.payment.domain.datamodel

class PinLayoutConfig

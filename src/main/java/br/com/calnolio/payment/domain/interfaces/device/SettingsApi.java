package br.com.calnolio.payment.domain.interfaces.device;

/**
 * Device settings service type, declaring no methods.
 */
public interface SettingsApi {
}

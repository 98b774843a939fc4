/*
 * One process-wide mutable switch for card removal detection, on by default.
 */
package br.com.calnolio.payment.domain

object FeatureToggle {
    var isCardRemovalDetectionEnabled: Boolean = true
}

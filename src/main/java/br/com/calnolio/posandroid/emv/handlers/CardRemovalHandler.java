/*
 * Watches an inserted card until it is pulled out, then reports either to a removal listener or,
 * when removal was not expected, as an error result to the EMV callback, and stops the payment
 * process. A single-thread executor runs a poller that checks presence every 700 ms while a
 * listener is set, so clear() ends it. api() must come first, as every presence check uses that
 * payment API.
 */
package br.com.calnolio.posandroid.emv.handlers;

import br.com.calnolio.payment.domain.FeatureToggle;
import br.com.calnolio.payment.domain.datamodel.Result;
import br.com.calnolio.payment.domain.interfaces.InternalFlow;
import br.com.calnolio.payment.domain.interfaces.PaymentApi;
import br.com.calnolio.payment.domain.interfaces.RemoveCardListener;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CardRemovalHandler {

	private static Logger logger = LoggerFactory.getLogger("CardRemovalHandler");

	public static final int REMOVED_CARD_TIME_INTERVAL_MS = 700;

	private PaymentApi paymentApi;
	private PaymentApi.EmvCallback adapter;
	private InternalFlow.RemoveCardListener callbacks = null;
	private final ThreadPoolExecutor executor;
	/**
	 * Only handle() and removeCard() set this true; while false, a detected removal becomes an
	 * error result.
	 */
	private boolean canRemove = false;
	private boolean isFree = true;

	private int error;

	public CardRemovalHandler(PaymentApi.EmvCallback adapter) {

		this.adapter = adapter;
		executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(1);
	}

	/**
	 * Requires api() to have been called first. Polling starts only if the card is present and no
	 * poller is running; isFree is reset when the poller sees removal or clear() stops it.
	 */
	public void detectCardRemoval(final InternalFlow.RemoveCardListener removeCardListener) {

		logger.trace("detectCardRemoval(removeCardListener = {})", removeCardListener);

		callback(removeCardListener);

		// Each new detection treats removal as unexpected until a caller sets this afterwards.
		canRemove = false;

        /* no reversal error code by default */
		error = -44;

		if (isFree) {

			logger.debug("card removal detection is free");

			if (paymentApi.isCardInserted()) {

				logger.debug("card removal may start");

				isFree = false;

				executor.execute(new Runnable() {
					@Override
					public void run() {
						logger.debug("detecting card removal");
						// Interruption is only logged, so the loop ends only on removal or when
						// the listener is nulled.
						while (callbacks != null) {
							try {
								if (!paymentApi.isCardInserted()) {
									isFree = true;
									cardRemoved();
									return;
								} else {
									Thread.sleep(REMOVED_CARD_TIME_INTERVAL_MS);
								}
							} catch (InterruptedException e) {
								logger.error("Thread.sleep({})", REMOVED_CARD_TIME_INTERVAL_MS, e);
							}
						}
						isFree = true;
					}
				});
			} else {
				logger.error("card removal detection not started because card is not present");
			}
		} else {
			logger.error("card removal detection not started because its already running");
		}

		logger.trace("detectCardRemoval");
	}

	public CardRemovalHandler api(PaymentApi paymentApi) {
		this.paymentApi = paymentApi;
		return this;
	}

	public CardRemovalHandler callback(InternalFlow.RemoveCardListener removeCardListener) {
		this.callbacks = removeCardListener;
		return this;
	}

	public void clear() {
		callback(null);
	}

	public CardRemovalHandler handle(RemoveCardListener removeCardListener) {
		logger.trace("handle(removeCardListener = {})", removeCardListener);
		callback(removeCardListener);
		if (paymentApi.isCardInserted()) {
			detectCardRemoval(removeCardListener);
			// Set after detectCardRemoval, which would otherwise reset it to false.
			canRemove = true;
			callbacks.onRemoveCard();
		} else {
			removeCardListener.noCardInserted();
		}
		return this;
	}

	public void removeCard() {
		logger.trace("removeCard()");
		if (paymentApi.isCardInserted()) {
            // Polling starts here only when the feature toggle reports removal detection as
            // disabled.
            detectCardRemovalCaseThisFeatureIsDisabled();
			canRemove = true;
			callbacks.onRemoveCard();
		} else {
			callbacks.onCardRemoved();
		}
	}

    private void detectCardRemovalCaseThisFeatureIsDisabled() {
	    if(!FeatureToggle.INSTANCE.isCardRemovalDetectionEnabled()) {
            detectCardRemoval(callbacks);
        }
    }

    private void cardRemoved() {
		logger.trace("cardRemoved()");
		InternalFlow.RemoveCardListener listener = callbacks;
		// Error path carries result code -4 and the current error code, -44 or -47 after
		// needReversal().
		if (!canRemove && adapter != null) {
			adapter.onResult(Result.builder()
					.resultCode(-4)
					.categoryCode(error)
					.build());
		} else if (listener != null) {
			listener.onCardRemoved();
		}
		// Reached on every removal the poller sees, whichever branch ran.
		paymentApi.stopProcess();
	}

	/**
	 * Will signal that the process needs a reversal once applied.
	 */
	public void needReversal() {
		// Calling this before detectCardRemoval has no effect, since that method resets the code
		// to -44.
		error = -47;
	}


}

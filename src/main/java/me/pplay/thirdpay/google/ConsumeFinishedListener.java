package me.pplay.thirdpay.google;

/**
 * Called when a consumption has finished, on the main thread.
 */
public interface ConsumeFinishedListener {
	void onConsumeFinished(Purchase purchase, IabResult result);
}

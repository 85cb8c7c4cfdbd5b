package me.pplay.thirdpay.google;

/**
 * Called when setup has finished.
 */
public interface SetupFinishedListener {
	void onSetupFinished(IabResult result);
}

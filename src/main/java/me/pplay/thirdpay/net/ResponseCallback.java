package me.pplay.thirdpay.net;

/**
 * Result of one HttpClient call, made from its worker thread: 0 for success, with its object.
 */
public interface ResponseCallback {
	void onResult(long result, Object obj);
}

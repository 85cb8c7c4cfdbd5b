package me.pplay.thirdpay.request;

/**
 * Answer of one RequestDispatcher request: code 0 for success, with its result.
 */
public interface ResponseCallback {
	void onResponse(long code, Object result);
}

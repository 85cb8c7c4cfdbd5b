package me.pplay.thirdpay.google;

/**
 * Result of a billing call: the billing response code (0 is success) and a message.
 */
public final class IabResult {
	int response;
	String message;

	public IabResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public boolean isSuccess() {
		return response == 0;
	}

	@Override
	public String toString() {
		return "IabResult: " + message + " (response: " + response + ")";
	}
}

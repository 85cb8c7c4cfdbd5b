/*
 * Checked exception that carries a billing result; its message comes from that result, and the
 * constructor that takes a cause always uses the remote-exception response code.
 */
package me.pplay.thirdpay.google;

public final class GooglePayError extends Exception
{
	IabResult result;

	public GooglePayError(int response, String message)
	{
		this(new IabResult(response, message));
	}

	public GooglePayError(String message, Exception cause)
	{
		this(new IabResult(IabHelper.IABHELPER_REMOTE_EXCEPTION, message), cause);
	}

	private GooglePayError(IabResult result)
	{
		this(result, null);
	}

	private GooglePayError(IabResult result, Exception cause)
	{
		super(result.message, cause);
		this.result = result;
	}

	public final IabResult getResult()
	{
		return this.result;
	}
}

/*
 * Plain checked exception with an optional message and no extra state.
 */
package me.pplay.thirdpay.google;

public final class GooglePayException extends Exception
{
	public GooglePayException()
	{
	}

	public GooglePayException(String message)
	{
		super(message);
	}
}

/*
 * Plain holder of a USD figure, a ratio and a currency, starting zero or empty.
 */
package me.pplay.thirdpay.paylogic;

public final class Rate {
	public double usd = 0.0D;

	public double ratio = 0.0D;

	public String currency = "";
}

package me.pplay.thirdpay.paylogic;

public final class Location {
	public double latitude = 0.0D;

	public double longitude = 0.0D;

	public String address = "";
}

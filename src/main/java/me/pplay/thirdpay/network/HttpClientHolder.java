/*
 * Reads the httpmode flag once per instance; the client is static, so whichever request builds it
 * first fixes its settings for all later ones.
 */
package me.pplay.thirdpay.network;

import me.pplay.thirdpay.util.ConfigManager;

import org.apache.http.impl.client.DefaultHttpClient;

public final class HttpClientHolder
{
	static DefaultHttpClient client;
	boolean httpMode;

	public HttpClientHolder()
	{
		this.httpMode = ConfigManager.getInstance().getBoolean(
				"thirdpay", "httpmode");
	}
}

/*
 * Runs one POST on a background thread and always ends by handing a Message to the callback from
 * the finally block. On HTTP 200 the body is read as text, Base64-decoded, decrypted and parsed
 * into a JSONObject placed in msg.obj, with msg.what still holding the request type. Any other
 * outcome sets what to -2, arg1 to the request type and arg2 to -100. The HTTP client is shared
 * through HttpClientHolder.client and built on first use.
 */
package me.pplay.thirdpay.network;

import android.os.Message;

import me.pplay.thirdpay.appcore.encryption.EncryptAESJni;
import me.pplay.thirdpay.device.Base64Codec;
import me.pplay.thirdpay.request.RequestDispatcher;
import me.pplay.thirdpay.log.Logger;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

final class RequestTask implements Runnable
{
	final HttpClientHolder holder;
	private final int what;
	private final ResponseCallback callback;
	private final String url;
	private final int port;
	private final boolean hasBody;
	private final byte[] body;

	RequestTask(HttpClientHolder holder, int what, ResponseCallback callback,
			String url, int port, boolean hasBody, byte[] body)
	{
		this.holder = holder;
		this.what = what;
		this.callback = callback;
		this.url = url;
		this.port = port;
		this.hasBody = hasBody;
		this.body = body;
	}

	@Override
	public final void run()
	{
		Message msg = new Message();
		msg.what = this.what;
		try
		{
			Logger.log(new StringBuilder(
					"PayNetwork url = ").append(this.url).append(", port = ")
					.append(this.port).toString());

			BasicHttpParams params = new BasicHttpParams();
			// Only the first task builds the client, so the httpMode and port seen at that moment
			// stay in effect for every later task. When httpMode is false, https goes through
			// TlsSocketFactory on the configured port; otherwise the connection manager uses its
			// default schemes.
			if (HttpClientHolder.client == null)
			{
				if (this.holder.httpMode)
				{
					HttpClientHolder.client = new DefaultHttpClient(
							new ThreadSafeClientConnManager(), params);
				}
				else
				{
					SchemeRegistry schemeRegistry = new SchemeRegistry();
					schemeRegistry.register(new Scheme("https",
							new TlsSocketFactory(), this.port));
					HttpClientHolder.client = new DefaultHttpClient(
							new ThreadSafeClientConnManager(params, schemeRegistry), params);
				}
			}

			HttpPost post = new HttpPost(this.url);
			HttpConnectionParams.setConnectionTimeout(params, 150000);
			HttpConnectionParams.setSoTimeout(params, 150000);
			post.addHeader("User-Agent", "play-sdk");
			post.addHeader("Content-Type", "application/octet-stream");
			post.addHeader("X-play-agent",
					RequestDispatcher.getInstance().getAgent());
			if (this.hasBody)
			{
				post.setEntity(new ByteArrayEntity(this.body));
			}
			HttpResponse response = HttpClientHolder.client.execute(post);
			int statusCode = response.getStatusLine().getStatusCode();
			Logger.log(new StringBuilder(
					"PayNetwork connection state: ").append(statusCode).toString());
			if (HttpStatus.SC_OK == statusCode)
			{
				String text = EntityUtils.toString(response
						.getEntity(), "utf-8");
				Logger.log(new StringBuilder(
						"PayNetwork onResponse jsonobject:").append(text)
						.toString());
				// An empty body returns with msg.what still set to the request type and no obj,
				// and the finally block still delivers it.
				if ((text == null) || (text.equals("")))
					return;
				byte[] encrypted = Base64Codec.decode(text);
				// A body that fails to decode produces the -2 error message; decrypted text that
				// is not valid JSON throws and is handled by the catch block.
				if (encrypted != null)
				{
					byte[] decrypted = EncryptAESJni.DecryptAESNetwork(encrypted);
					String json = new String(decrypted);
					Logger.log(
							new StringBuilder("PayNetwork s = ")
									.append(json).toString());
					msg.obj = new JSONObject(json);
					return;
				}

				msg.what = -2;
				msg.arg1 = this.what;
				msg.arg2 = -100;
				return;
			}

			// Frees the shared client's connection for the next request (a retry).
			EntityUtils.consume(response.getEntity());
			msg.what = -2;
			msg.arg1 = this.what;
			msg.arg2 = -100;
		}
		catch (Exception e)
		{
			Logger.log(e.getMessage());
			msg.what = -2;
			msg.arg1 = this.what;
			msg.arg2 = -100;
			Logger.log(new StringBuilder("PayNetwork ").append(
					e.getMessage()).toString());
			return;
		}
		finally
		{
			Logger.log(new StringBuilder("PayNetwork finally state = ")
					.append(this.what).append(", msg.what = ").append(msg.what)
					.toString());
			// Order-status requests (type 2) always report what 2, even on failure; for example, a
			// timeout is delivered as what 2, arg1 2, arg2 -100 and obj null.
			if (2 == this.what)
				msg.what = this.what;
			this.callback.deliver(msg);
		}
	}
}

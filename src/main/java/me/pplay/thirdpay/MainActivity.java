package me.pplay.thirdpay;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebView;

import me.pplay.thirdpay.appcore.encryption.EncryptAESJni;
import me.pplay.thirdpay.log.Logger;
import me.pplay.thirdpay.device.Base64Codec;
import me.pplay.thirdpay.dialog.DialogHandle;
import me.pplay.thirdpay.dialog.PopupDialog;
import me.pplay.thirdpay.google.GooglePay;
import me.pplay.thirdpay.paylogic.PayLogic;

public class MainActivity extends Activity{
	/**
	 * Set in onCreate to the latest created activity and read through getInstance.
	 */
	static public MainActivity instance;
	
	WebView webView;
	Dialog progressDialog = null;
	/**
	 * Set after the first google command in handleUrl and not cleared anywhere in this class, so
	 * later commands start no purchase.
	 */
	boolean isGooglePaying = false;

	/**
	 * Passes the result to PayActivity as extras and builds a display message. Status 1 gives the
	 * paysucc text plus currency and amount, e.g. "… USD 4.99". Any other status gives the payfail
	 * text. finish() removes this activity from the back stack.
	 */
	final void onPayResult(int status, double amount,
			String currency, String errmsg, int paytype, String googleid) {
		Logger.log("startPayActivity status = " + status
				+ ", amount = " + amount + ", currency = " + currency
				+ ", errmsg = " + errmsg + ", payType " + paytype
				+ ", googleId = " + googleid);

		Intent payIntent = new Intent(this, PayActivity.class);
		payIntent.putExtra("status", status);
		payIntent.putExtra("amount", amount);
		payIntent.putExtra("currency", currency);
		String resultMsg = "";
		if (1 == status)
			resultMsg = getString(R.string.paysucc) + " " + currency + " "
					+ amount;
		else
			resultMsg = getString(R.string.payfail);

		Logger.log("startPayActivity resultMsg = " + resultMsg);

		payIntent.putExtra("resultmsg", resultMsg);
		payIntent.putExtra("errmsg", errmsg);
		payIntent.putExtra("paytype", paytype);
		payIntent.putExtra("googleid", googleid);
		startActivity(payIntent);
		finish();
	}

	/**
	 * Creates and configures webView on the first call only; later calls just navigate.
	 */
	final void loadUrl(String url) {
		Logger.log("initWebView url = " + url + ", mWebView = "
				+ webView);
		if (null == webView) {

			// 获取webview  
			webView = findViewById(R.id.webview);  
			// 设置支持js  
			webView.getSettings().setJavaScriptEnabled(true);
			// A null or empty url skips the first load, but both clients are still attached.
			if (null != url && !url.equals(""))
				webView.loadUrl(url);

			webView.setWebViewClient(new MainWebViewClient(this));
			Logger.log("setWebViewClient");

			webView.setWebChromeClient(new MainWebChromeClient(this));

		} else
			webView.loadUrl(url);
	}

	/**
	 * progressDialog is created in onCreate. A call before that throws NullPointerException, which
	 * the catch logs.
	 */
	final void closeLoadingDialog() {
		try {
			if (progressDialog.isShowing())
				progressDialog.dismiss();
		} catch (Exception e) {
			Logger.logException(e);
		}
	}

	public static MainActivity getInstance() {
		return instance;
	}

	/**
	 * Returns true only for a recognised command. Null or empty input, a failed decode, an unknown
	 * scheme or any exception while parsing gives false.
	 */
	final boolean handleUrl(String url) {
		Logger.log("switchUrl url = " + url);
		boolean ret = false;
		if (null != url && !url.equals("")) {
			byte[] data = null;

			// 返回的网址为http://client ,需要解析
			try {
				String desUrl = url.replace("http://client/?", "");

				data = Base64Codec.decode(desUrl);

				if (null != data) {
					data = EncryptAESJni.DecryptAESNetwork(data);
					String deUrl = new String(data);
					Logger.log("switchUrl deUrl = " + deUrl);
					String[] parts = deUrl.split("[?]");
					String scheme = parts[0];
					String param = parts[1];

					if (scheme.equals("activity://paysucc")
							|| scheme.equals("activity://payfail")) {
						String[] params = param.split("&");
						int paytype = 0, status = 0;
						double amount = 0.0;
						String currency = "", errmsg = "";
						for (int i = 0; i < params.length; i++) {
							String[] pair = params[i].split("=");
							// Pieces that do not split into exactly two parts are logged and
							// skipped, e.g. "msg=" or "a=b=c". A bad number throws
							// NumberFormatException and abandons the whole URL.
							if (2 == pair.length) {
								Logger.log("switchUrl 2 == param.length");
								if (pair[0].equals("orderid"))
									continue;
								else if (pair[0].equals("paytype"))
									paytype = Integer.parseInt(pair[1]);
								else if (pair[0].equals("amount"))
									amount = Double.parseDouble(pair[1]);
								else if (pair[0].equals("currency"))
									currency = pair[1];
								else if (pair[0].equals("msg"))
									errmsg = pair[1];
								else
									Logger.log("switchUrl other param:"
											+ pair[0]);
							} else
								Logger.log("switchUrl error length:" + pair.length);
						}

						// Only the scheme decides status; a payfail URL carrying an amount is
						// still reported as a failure.
						if (scheme.equals("activity://paysucc"))
							status = 1;
						else
							status = 0;

						onPayResult(status, amount, currency,
								errmsg, paytype, "");
						ret = true;
					} else if (scheme.equals("activity://google")) {
						String[] params = param.split("&");
						int paytype = 0;
						String productId = "", currency = "";
						double price = 0;
						for (int i = 0; i < params.length; i++) {
							String[] pair = params[i].split("=");
							if (2 == pair.length) {
								Logger.log("switchUrl 2 == param.length");
								if (pair[0].equals("orderid"))
									continue;
								else if (pair[0].equals("paytype"))
									paytype = Integer.parseInt(pair[1]);
								else if (pair[0].equals("productid"))
									productId = pair[1];
								else if (pair[0].equals("amount"))
									price = Double.parseDouble(pair[1]);
								else if (pair[0].equals("currency"))
									currency = pair[1];
								else
									Logger.log("switchUrl other param:"
											+ pair[0]);
							} else
								Logger.log("switchUrl error length:" + pair.length);
						}

						Logger.log("switchUrl isGooglePaying = " + isGooglePaying);
						// A repeated google command still returns true but starts nothing, since
						// the flag is already set.
						if (!isGooglePaying) {
							Logger.log("startGooglePay id = " + productId
									+ ", price = " + price + ", currency = "
									+ currency + ", payType = " + paytype);
							GooglePay.getInstance().startPurchase(productId,
									price, new GooglePayResultCallback(this,
											paytype, currency));
						}

						isGooglePaying = true;
						ret = true;
					} else {
						Logger.log("switchUrl error. head = " + scheme);
						ret = false;
					}

				} else {
					ret = false;
					Logger.log("switchUrl decode error.");
				}
			} catch (Exception e) {
				Logger.logException(e);
				ret = false;
			}

			Logger.log("switchUrl ret = " + ret);
		} else {
			ret = false;
			Logger.log("switchUrl url is null, return.");
		}

		return ret;
	}

	/**
	 * Built when the activity object is constructed, before onCreate, with this activity passed to
	 * MainHandler.
	 */
	private Handler handler = new MainHandler(this);

	public final Handler getHandler() {
		return handler;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.log("onActivityResult requestCode = " + requestCode
				+ ", resultCode = " + resultCode + ", data = " + data);

		// Google billing sees every result first; super receives only the results it reports as
		// not handled.
		if (!GooglePay.getInstance().handleActivityResult(requestCode,
				resultCode, data)) {
			Logger.log("onActivityResult handleActivityResult");
			super.onActivityResult(requestCode, resultCode, data);
		} else {
			Logger.log("onActivityResult handled by IABUtil.");
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The window feature must be requested before setContentView, or Android throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_webview);
		progressDialog = new Dialog(this, R.style.new_circle_progress);
		progressDialog.setContentView(R.layout.layout_progressbar);
		progressDialog.setCanceledOnTouchOutside(false);

		// Set before the intent check, so instance points to this activity even when it finishes
		// at once.
		instance = this;

		Logger.log("MainActivity onCreate.");
		Intent mainIntent = getIntent();
		if (null == mainIntent) {
			Logger.log("Error MainActivity intent is null!");
			// A missing intent is reported through secondaryCallBack with result(1, 0) before
			// finishing. This is skipped when no callback is set.
			if (null != PluginServiceImpl.secondaryCallBack)
				PluginServiceImpl.secondaryCallBack
						.result(1, 0);

			finish();
			return;
		}

		String url = mainIntent.getStringExtra("url");
		String googlekey = mainIntent.getStringExtra("googlekey");
		int mode = mainIntent.getIntExtra("mode", 0);
		Logger.log("MainActivity onCreate url = " + url
				+ ", googleKey = " + googlekey + ", mode = " + mode);

		loadUrl(url);

		// Mode 1 starts the order manager, 2 initialises Google billing with googlekey, and 3 only
		// loads the page. A missing extra defaults to 0, which reaches the error log.
		if (1 == mode)
			PayLogic.getInstance().startOrderManager(this);
		else if (2 == mode)
			GooglePay.getInstance().init(this, googlekey);
		else if (3 == mode)
		{//do NOTHING.
		}
		else
			Logger.log("MainActivity onCreate error mode:" + mode);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;

		// Back is always consumed by returning true; other keys get the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			String currentUrl = "";

			boolean needPop = false;

			if (null != webView)
				currentUrl = webView.getUrl();

			Logger.log("onKeyDown getUrl = " + currentUrl);

			// On AppConfig.payUrl, or when there is no web history, back asks for confirmation
			// instead of going back.
			if (null != currentUrl && currentUrl.equals(AppConfig.payUrl)) {
				Logger.log("onKeyDown currentUrl == sIndexUrl");
				needPop = true;
			} else {
				Logger.log("onKeyDown currentUrl != sIndexUrl");
				if (null != webView && webView.canGoBack()) {
					Logger.log("onKeyDown mWebview can GoBack");
					webView.goBack();
					// end processing
					needPop = false;
				} else {
					Logger.log("onKeyDown mWebview can't GoBack");
					needPop = true;
				}
			}

			Logger.log("onKeyDown needPop = " + needPop);

			if (needPop) {
				PopupDialog dialog = PopupDialog.getInstance();
				dialog.setContent(this, DialogHandle.STYLE_NORMAL, "",
						getString(R.string.unfinish_continue));
				dialog.show();
				// Only the cancel button gets a handler: an ExitCallback bound to this activity.
				dialog.setOkListener(null);
				dialog.setCancelListener(new ExitCallback(this));
			}

			// Runs on every back press, whether it navigated or showed the prompt.
			closeLoadingDialog();
		}
		else
			result = super.onKeyDown(keyCode, event);

		return result;
	}
}

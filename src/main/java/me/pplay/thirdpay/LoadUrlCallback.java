/*
 * OK action for the alert shown after a Google Pay init error: it reloads the configured pay URL
 * in MainActivity's WebView.
 */
package me.pplay.thirdpay;

import me.pplay.thirdpay.dialog.DialogAction;

final class LoadUrlCallback implements DialogAction {
	
	final GooglePayResultCallback parent;
	
	LoadUrlCallback(final GooglePayResultCallback parent) {
		super();
		this.parent = parent;
	}
	
	@Override
	public final void perform() {
		this.parent.activity.webView.loadUrl(AppConfig.payUrl);
	}
}

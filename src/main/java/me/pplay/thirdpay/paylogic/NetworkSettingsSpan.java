/*
 * Clickable text span that opens the device's wireless settings, using the pay context saved by
 * PayLogic.startPay, when tapped.
 */
package me.pplay.thirdpay.paylogic;

import android.text.style.ClickableSpan;
import android.view.View;

import me.pplay.thirdpay.device.SimInfo;

final class NetworkSettingsSpan extends ClickableSpan {

	final PayLogic payLogic;

	NetworkSettingsSpan(PayLogic payLogic) {
		this.payLogic = payLogic;
	}

	@Override
	public final void onClick(View view) {
		SimInfo.openWirelessSettings(payLogic.mPayContext);
	}

}

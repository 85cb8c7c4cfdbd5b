/*
 * Receives the network status that PayLogic.startUp requests from SystemInfo.startCollecting. A
 * true status starts UpdateManager's update with the context and callback saved by startUp, then
 * uploads startup data through StartupReporter. A false status is only logged.
 */
package me.pplay.thirdpay.paylogic;

import me.pplay.thirdpay.log.Logger;
import me.pplay.thirdpay.device.NetworkStatusListener;

final class StartupNetworkListener implements NetworkStatusListener {

	final PayLogic payLogic;

	StartupNetworkListener(PayLogic payLogic) {
		this.payLogic = payLogic;
	}

	@Override
	public final void onNetworkStatus(boolean status) {
		if (status) {
			Logger.log("startUp payLogicCommonUtilInit succ. start update.");
			Logger.log("startUp startUpdate ret = " + UpdateManager.getInstance().startUpdate(payLogic.mContext, payLogic.mCallback));

			StartupReporter reporter = StartupReporter.getInstance(payLogic.mContext);

			reporter.uploadStartupData();
		} else {
			Logger.log("startUp payLog  icCommonUtilInit fail.");
		}
		return;
	}

}

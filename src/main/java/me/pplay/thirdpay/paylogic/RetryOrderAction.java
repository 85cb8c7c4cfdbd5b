/*
 * Retry action for the network-error dialog: it shows the wait dialog over MainActivity, then
 * calls resend on PayLogic's PayRequestManager.
 */
package me.pplay.thirdpay.paylogic;

import me.pplay.thirdpay.MainActivity;
import me.pplay.thirdpay.dialog.DialogAction;

final class RetryOrderAction implements DialogAction {

    final PayLogic payLogic;

    RetryOrderAction(PayLogic payLogic) {
        this.payLogic = payLogic;
    }

    @Override
    public final void perform() {
        payLogic.showWaitProgressDialog(MainActivity.getInstance());
        payLogic.mOrderManager.resend();
    }
    
}

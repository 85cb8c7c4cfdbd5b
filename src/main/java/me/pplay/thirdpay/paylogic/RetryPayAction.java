/*
 * Retry action for the pay-type error dialog: it shows the wait dialog, then calls resend on
 * PayLogic's PayRequestManager, which startOrderManager created.
 */
package me.pplay.thirdpay.paylogic;

import me.pplay.thirdpay.MainActivity;
import me.pplay.thirdpay.dialog.DialogAction;

final class RetryPayAction implements DialogAction {

    final PayLogic payLogic;

    RetryPayAction(PayLogic payLogic) {
        this.payLogic = payLogic;
    }

    @Override
    public final void perform() {
        payLogic.showWaitProgressDialog(MainActivity.getInstance());
        payLogic.mOrderManager.resend();
    }
    
}

/*
 * Dialog cancel action that calls PayLogic.sendMsg(-3), which reports pay_status -3 and closes the
 * pay screens.
 */
package me.pplay.thirdpay.paylogic;

import me.pplay.thirdpay.dialog.DialogAction;

final class CancelOrderAction implements DialogAction {

    final PayLogic payLogic;

    CancelOrderAction(PayLogic payLogic) {
        this.payLogic = payLogic;
    }

    @Override
    public final void perform() {
        payLogic.sendMsg(-3);
    }

}

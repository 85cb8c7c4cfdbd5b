/*
 * Cancel action for the pay-type error dialog: it calls PayLogic.sendMsg(-3) to report status -3
 * and tear down.
 */
package me.pplay.thirdpay.paylogic;

import me.pplay.thirdpay.dialog.DialogAction;

final class CancelPayAction implements DialogAction {

    final PayLogic payLogic;

    CancelPayAction(PayLogic payLogic) {
        this.payLogic = payLogic;
    }

    @Override
    public final void perform() {
        payLogic.sendMsg(-3);
    }
    
}

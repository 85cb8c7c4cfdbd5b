/*
 * Dialog action run when the user confirms leaving the main pay screen: it sends order status -3,
 * posts message -3 to PayLogic, then closes MainActivity.
 */
package me.pplay.thirdpay;

import me.pplay.thirdpay.dialog.DialogAction;
import me.pplay.thirdpay.paylogic.PayLogic;

final class ExitCallback implements DialogAction
{
    final MainActivity activity;
    
    ExitCallback(final MainActivity mainActivity) {
        super();
        this.activity = mainActivity;
    }
    
    @Override
    public final void perform() {
    	
        PayLogic.getInstance().sendOrderStatus(-3, 0, "", 0, "", 0, "", new ExitPayListener(this));
        PayLogic.getInstance().sendMsg(-3);
        this.activity.finish();
    }
}

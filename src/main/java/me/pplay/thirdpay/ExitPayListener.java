/*
 * Completion callback passed with ExitCallback's status -3 report; its onFinished is empty, so
 * nothing happens once that report completes.
 */
package me.pplay.thirdpay;

import me.pplay.thirdpay.paylogic.OrderStatusCallback;

final class ExitPayListener implements OrderStatusCallback {
    final ExitCallback exitCallback;
    
    ExitPayListener(final ExitCallback exitCallback) {
        super();
        this.exitCallback = exitCallback;
    }
    
    @Override
    public final void onFinished() {
    }
}

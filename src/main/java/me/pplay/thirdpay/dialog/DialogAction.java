/*
 * Action run when a popup button is clicked, just before the popup is dismissed.
 */
package me.pplay.thirdpay.dialog;

public interface DialogAction {
	void perform();
}

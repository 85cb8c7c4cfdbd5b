/*
 * Holds the two popup style codes, plus a dismiss call that does nothing while no dialog is held.
 */
package me.pplay.thirdpay.dialog;

import android.app.Dialog;

public final class DialogHandle {
	public static int STYLE_NORMAL = 0;
	public static int STYLE_DONE = 1;

	private Dialog dialog;

	public final void dismiss() {
		if(dialog != null) {
			dialog.dismiss();
		}
	}
}

/*
 * Shared, non-cancelable waiting dialog with a spinning loading icon. show() builds the dialog
 * only while the showing flag is false, so repeated calls during display do nothing. dismiss()
 * stops the animation, closes the dialog, clears the flag and drops the singleton, so the next
 * getInstance returns a fresh object. WaitKeyListener swallows Back and Search while the dialog is
 * up.
 */
package me.pplay.thirdpay.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import me.pplay.thirdpay.R;
import me.pplay.thirdpay.log.Logger;

public final class ProgressDialog {
	private static ProgressDialog instance = null;

	public static ProgressDialog getInstance() {
		if (instance == null) {
			instance = new ProgressDialog();
		}
		return instance;
	}

	private ProgressDialog() {
		showing = false;
	}

	private Context context = null;
	private ImageView loadingIcon;
	private Dialog dialog;
	private Animation rotateAnimation;
	/**
	 * Guards show(). It is set only after the dialog is fully built, so a null context leaves it
	 * false.
	 */
	private boolean showing = false;

	public final void show(final Context c) {
		if (!showing) {
			context = c;
			if (context == null) {
				Logger.log("ProgressDialogView error mActivity is null!");
			} else {
				dialog = new Dialog(context, R.style.MyDialogStyle);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setCancelable(false);
				dialog.show();
				// Hides the soft keyboard of the focused view. A non-Activity context or a missing
				// focus makes this throw, and that is only logged.
				try {
					InputMethodManager imm = (InputMethodManager) context.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(((Activity) context).getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				} catch (Exception err) {
					Logger.log("showMainFrame Exception:" + err);
				}
				dialog.setOnKeyListener(new WaitKeyListener(this));
				dialog.setContentView(R.layout.dialog_wait);

				loadingIcon = dialog.findViewById(R.id.iv_load);
				// Spins the icon about its own centre (0.5 of its width and height) from 0 to 350
				// degrees. Each turn takes 1500 ms at constant speed and repeats indefinitely.
				rotateAnimation = new RotateAnimation(0.0F, 350.0F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
				rotateAnimation.setDuration(1500L);
				rotateAnimation.setInterpolator(AnimationUtils.loadInterpolator(context, android.R.anim.linear_interpolator));
				rotateAnimation.setRepeatCount(Animation.INFINITE);
				loadingIcon.setAnimation(rotateAnimation);
				rotateAnimation.startNow();
				showing = true;
			}
		}
	}

	public final void dismiss() {
		// Each step is null-checked, so dismiss does no harm before show or when called twice. An
		// exception is logged, and the flag reset below still runs.
		try {
			if (rotateAnimation != null) {
				rotateAnimation.cancel();
				rotateAnimation = null;
			}

			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}
		} catch (Exception err) {
			Logger.logException(err);
		}

		showing = false;
		// Because the singleton is dropped, the next getInstance builds a new object with showing
		// false.
		instance = null;
	}
}

/*
 * Shared message popup that shows either OK and Cancel buttons or a single done button. Callers
 * first store content with one of the set…Content methods, then call show(), which closes any open
 * popup, inflates the layout and looks up the buttons. setOkListener and setCancelListener must
 * come after show() because they attach click handlers to those buttons. The click handlers read
 * okListener and cancelListener from this object, run them, and call dismiss(). The dialog is not
 * cancelable and swallows Back and Search, so a button click is the only way to close it.
 */
package me.pplay.thirdpay.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import me.pplay.thirdpay.AppConfig;
import me.pplay.thirdpay.R;
import me.pplay.thirdpay.log.Logger;

public final class PopupDialog {
	/**
	 * Created on the first getInstance call and then reused, so content and listeners persist from
	 * one show to the next until they are overwritten.
	 */
	private static PopupDialog instance = null;

	private PopupDialog() {
	}

	private Context context = null;
	private int style = DialogHandle.STYLE_NORMAL;
	private String title = "";
	private String message = "";
	/**
	 * Shown only when message is null or empty. setContent and setButtonContent do not clear it.
	 */
	private Spannable spannableMessage = null;
	private String okText = "";
	private String cancelText = "";
	private Dialog dialog;
	private TextView messageView;
	private Button okButton, cancelButton, doneButton;
	/**
	 * Read at click time by OkClickListener and CancelClickListener, and set only in the normal
	 * style.
	 */
	DialogAction okListener = null;
	DialogAction cancelListener = null;

	public static PopupDialog getInstance() {
		if (instance == null) {
			instance = new PopupDialog();
		}
		return instance;
	}

	/**
	 * If dismiss throws, the exception is logged and dialog keeps its old reference.
	 */
	private void dismissDialog() {
		try {
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}
		} catch (Exception err) {
			Logger.log("quitPopupDialog Exception " + err.getMessage());
		}
	}

	/**
	 * Clears any custom button labels, so show() falls back to the default ok and cancel strings.
	 */
	public final void setContent(Context context, int style, String title, String msg) {
		this.context = context;
		this.style = style;
		this.title = title;
		this.message = msg;
		okText = "";
		cancelText = "";
	}

	/**
	 * Forces the normal style and empties message, which makes show() display the spannable text
	 * instead.
	 */
	public final void setSpannableContent(Context context, String title, Spannable message, String positive, String negative) {
		this.context = context;
		style = DialogHandle.STYLE_NORMAL;
		this.title = title;
		this.spannableMessage = message;
		this.message = "";
		okText = positive;
		cancelText = negative;
	}

	public final void setButtonContent(Context context, String title, String msg, String positive, String negative) {
		this.context = context;
		style = DialogHandle.STYLE_NORMAL;
		this.title = title;
		this.message = msg;
		okText = positive;
		cancelText = negative;
	}

	/**
	 * Must run after show(), because the buttons are looked up there. In the done style the action
	 * is bound into a ConfirmClickListener; otherwise it is stored in okListener for
	 * OkClickListener to read.
	 */
	public final void setOkListener(DialogAction listener) {
		if (style == DialogHandle.STYLE_DONE) {
			doneButton.setOnClickListener(new ConfirmClickListener(this, listener));
		} else {
			okListener = listener;
			okButton.setOnClickListener(new OkClickListener(this));
		}

	}

	public final void show() {
		// Closes any popup still open, so only one is shown at a time.
		dismissDialog();
		if (context == null) {
			Logger.log("PopupDialogView error mActivity is null!");
		} else {
			dialog = new Dialog(context, R.style.MyDialogStyle);
			// Removes the window background, so only what the layout draws is visible.
			dialog.getWindow().setBackgroundDrawable(null);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			// Cancelable is false, so Back and touches outside do not close it; BackKeyListener
			// below also swallows Back and Search.
			dialog.setCancelable(false);
			dialog.show();
			// Hides the soft keyboard of the focused view in the calling activity. This throws if
			// context is not an Activity or nothing has focus, and that exception is only logged.
			try {
				InputMethodManager imm = (InputMethodManager) context.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(((Activity) context).getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			} catch (Exception err) {
				Logger.log("PopupDialog showMainFrame Exception :" + err.getMessage());
			}

			dialog.setOnKeyListener(new BackKeyListener(this));
			dialog.setContentView(R.layout.dialog_popup);
			messageView = dialog.findViewById(R.id.tv_msg);
			// An empty message selects the spannable text, as after setSpannableContent.
			// LinkMovementMethod makes its link spans clickable.
			if (message == null || message.equals("")) {
				messageView.setMovementMethod(LinkMovementMethod.getInstance());
				messageView.setText(spannableMessage);
			} else {
				messageView.setText(message);
			}

			okButton = dialog.findViewById(R.id.bt_ok);
			cancelButton = dialog.findViewById(R.id.bt_cancel);
			doneButton = dialog.findViewById(R.id.bt_done);
			if (style == DialogHandle.STYLE_NORMAL) {
				okButton.setVisibility(View.VISIBLE);
				cancelButton.setVisibility(View.VISIBLE);
				doneButton.setVisibility(View.GONE);
				// A null or empty label falls back to the default string from
				// AppConfig.payContext, as after setContent.
				if (okText == null || okText.equals("")) {
					okButton.setText(AppConfig.payContext.getString(R.string.ok));
				} else {
					okButton.setText(okText);
				}

				if (cancelText == null || cancelText.equals("")) {
					cancelButton.setText(AppConfig.payContext.getString(R.string.cancel));
				} else {
					cancelButton.setText(cancelText);
				}

			} else if (DialogHandle.STYLE_DONE == style) {
				// The done style shows only the done button, whose handler is set through
				// setOkListener.
				okButton.setVisibility(View.GONE);
				cancelButton.setVisibility(View.GONE);
				doneButton.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Must run after show(). In the done style it does nothing, because that style has no cancel
	 * button.
	 */
	public final void setCancelListener(DialogAction listener) {
		if (DialogHandle.STYLE_DONE != style) {
			cancelListener = listener;
			cancelButton.setOnClickListener(new CancelClickListener(this));
		}
		return;
	}

	/**
	 * Called by the click listeners after they run their actions.
	 */
	public final void dismiss() {
		dismissDialog();
	}
}

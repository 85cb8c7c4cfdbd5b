/*
 * Result screen shown after a payment attempt, configured from intent extras: status, amount,
 * currency, result and error text, pay type and Google product id. onCreate copies the payment
 * details into PayLogic's current order and lays out the buttons by status: 0 (failure) offers
 * back and continue, both returning to MainActivity; 1 (success) offers only OK, which reports
 * success. The mCalledBack flag lets payCallBack forward at most one status per screen, shared by
 * the done button and the back-key cancel dialog.
 */
package me.pplay.thirdpay;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import me.pplay.thirdpay.dialog.PopupDialog;
import me.pplay.thirdpay.dialog.DialogHandle;
import me.pplay.thirdpay.log.Logger;
import me.pplay.thirdpay.paylogic.OrderInfo;
import me.pplay.thirdpay.paylogic.PayLogic;

public class PayActivity extends Activity {
	/**
	 * Set by payCallBack after the first report; package-private so the static helper can read it.
	 */
	boolean mCalledBack = false;
	
	private static PayActivity _instance;
	
	/**
	 * Status copied from the intent; onKeyDown uses it to decide whether back opens the cancel
	 * dialog.
	 */
	private int mStatus = 0;
	
	private double mAmount;
	private String mCurrency = "";
	private String mGooglePayId = "";
	
	private TextView mTvRes;
	private TextView mTvErr;
	
	private Button mBtBack;
	private Button mBtDone;
	
	// Reopens the pay page and closes this result screen
	static void backToMain(PayActivity activity)
	{
		Intent intent = new Intent(activity, MainActivity.class);
		intent.putExtra("url", AppConfig.payUrl);
		intent.putExtra("googlekey", AppConfig.googleKey);
		intent.putExtra("mode", 2);
		activity.startActivity(intent);
		activity.finish();
	}
	
	// Reports the pay status only once per screen
	static void payCallBack(PayActivity activity, int paystatus)
	{
		Logger.log("payCallBack paystatus = " + paystatus + ", mCalledBack = " + activity.mCalledBack);
		// Once mCalledBack is true nothing more is sent, so a cancel and a done click cannot both
		// reach PayLogic.
		if (activity.mCalledBack)
		{
			Logger.log("payCallBack mCalledBack is true, return.");
		}
		else
		{
			activity.mCalledBack = true;
			PayLogic.getInstance().sendMsg(paystatus);
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
		}
		else if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
		{
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);       //设置窗口特征为无标题
		setContentView(R.layout.activity_pay);
		
		Logger.log("PayActivity onCreate. mCalledBack = " + mCalledBack);
		
		_instance = this;
		mCalledBack = false;
		
		mBtBack = findViewById(R.id.bt_back);
		mTvRes = findViewById(R.id.tv_res);
		mTvErr = findViewById(R.id.tv_err);
		mBtDone = findViewById(R.id.bt_done);
		
		Intent intent = getIntent();
		// Missing extras fall back to status 0 and amount 0, so an intent without them is laid out
		// as a failure.
		int status 		= intent.getIntExtra("status", 0);
		mStatus = status;
		mAmount = intent.getDoubleExtra("amount", 0);
		mCurrency = intent.getStringExtra("currency");
		
		String resultMsg = intent.getStringExtra("resultmsg");
		String errMsg = intent.getStringExtra("errmsg");;
		int payType = intent.getIntExtra("paytype", 0);
		mGooglePayId = intent.getStringExtra("googleid");

		Logger.log("PayActivity onCreate status = " + status + ", mAmount = " + mAmount + ", mCurrency = " + mCurrency + ", resultmsg = " + resultMsg
				+ ", errmsg = " + errMsg + ", paytype = " + payType);
		
		// The order returned by PayLogic is overwritten field by field with this screen's details.
		OrderInfo order = PayLogic.getInstance().getPayOrder();
		order.payType = payType;
		order.amount = mAmount;
		order.googlePayId = mGooglePayId;
		order.currency = mCurrency;

		Logger.log("setView status = " + status + ", resultMsg = " + resultMsg + ", errmsg = " + errMsg + ", payType = " + payType);
		
		switch (status)
		{
			// Failure: back and continue both lead to backToMain, and the done button is
			// relabelled as continue.
			case 0:
		    {
				mBtBack.setVisibility(View.VISIBLE);
				mBtBack.setOnClickListener(new BackClickListener(this));
				
				mTvRes.setText(resultMsg);
				mTvErr.setText(errMsg);
				
				mBtDone.setVisibility(View.VISIBLE);
				mBtDone.setText(getString(R.string.continue_pay));
				mBtDone.setOnClickListener(new ContinueClickListener(this));
				
				break;
		    }
			// Success: the back button is hidden, and OK reports status 1 and closes.
			case 1:
			{
				mBtBack.setVisibility(View.GONE);
				mTvRes.setText(resultMsg);
				mTvErr.setText("");
				
				mBtDone.setVisibility(View.VISIBLE);
				mBtDone.setText(getString(R.string.ok));
				mBtDone.setOnClickListener(new DoneClickListener(this));
				break;
			}
			// Status 2 leaves the layout untouched and keeps the screen open.
			case 2:
			{
				Logger.log("PAY_RESULT_NEED_SYNC");
				break;
			}
			// Any other status, for example 3, closes the screen right after creation.
			default:
			{
				Logger.log("setViewVisibility error status:" + status);
				finish();
				break;
			}
		}
	}
	
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		boolean res = false;
		
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_BACK:
			{
				// Only a failed payment asks for confirmation; for any other status back is still
				// consumed, so the key has no effect.
				if (mStatus == 0)
				{
					PopupDialog pd = PopupDialog.getInstance();
					
					pd.setContent(this, DialogHandle.STYLE_NORMAL, "", getString(R.string.unfinish_continue));
					pd.show();
					// OK gets no listener here; only the cancel button runs
					// PayActivityCancelCallback, which reports -3 and closes.
					pd.setOkListener(null);
					pd.setCancelListener(new PayActivityCancelCallback(this));
				}
				res = true;
				break;
			}
		}
		
		// Keys other than back fall through to the default Activity handling.
		return res ? true : super.onKeyDown(keyCode, event);
	}
}

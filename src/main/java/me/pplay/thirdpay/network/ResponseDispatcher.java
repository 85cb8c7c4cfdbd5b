/*
 * Forwards each Message to the owning PayRequestManager's handler, which moves the result from the
 * worker thread onto that handler's thread.
 */
package me.pplay.thirdpay.network;

import android.os.Message;

final class ResponseDispatcher implements ResponseCallback
{
	final PayRequestManager owner;

	ResponseDispatcher(PayRequestManager manager)
	{
		this.owner = manager;
	}

	@Override
	public final void deliver(Message msg)
	{
		this.owner.handler.sendMessage(msg);
	}
}

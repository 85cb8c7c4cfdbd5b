package me.pplay.thirdpay.network;

import android.os.Message;

/**
 * Receives the single result Message of a RequestTask, called on that task's worker thread.
 */
public abstract interface ResponseCallback
{
	public abstract void deliver(Message m);
}

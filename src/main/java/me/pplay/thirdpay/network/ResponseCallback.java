/*
 * Receives each finished request's Message from a worker thread.
 */
package me.pplay.thirdpay.network;

import android.os.Message;

public interface ResponseCallback
{
	void deliver(Message m);
}

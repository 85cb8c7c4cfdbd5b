/*
 * Delivers the startup outcome to the owner's listener on the looper of the thread that created
 * it: what 0 reports false and any other value reports true.
 */
package me.pplay.thirdpay.device;

import android.os.Handler;
import android.os.Message;

final class CallbackHandler extends Handler {
   final SystemInfo owner;

   CallbackHandler(SystemInfo owner) {
      this.owner = owner;
   }

   @Override
   public final void handleMessage(Message msg) {
      super.handleMessage(msg);
      if(msg.what == 0) {
         this.owner.listener.onNetworkStatus(false);
      } else {
         this.owner.listener.onNetworkStatus(true);
      }
   }
}

/*
 * Background thread that prepares a Looper, fills in device details, starts request 1008, then
 * loops so that callbacks reaching this thread can run.
 */
package me.pplay.thirdpay.device;

import android.os.Looper;

import me.pplay.thirdpay.request.RequestDispatcher;

final class InitThread extends Thread {
   final SystemInfo owner;

   InitThread(SystemInfo owner) {
      this.owner = owner;
   }

   @Override
   public final void run() {
      Looper.prepare();
      SystemInfo.collectDeviceInfo(this.owner);
      RequestDispatcher.getInstance().request(1008, null, new InitCallback(this));
      Looper.loop();
   }
}

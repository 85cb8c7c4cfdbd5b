/*
 * Receives the single outcome of SystemInfo.startCollecting: true when every step succeeded, false
 * on the first failure.
 */
package me.pplay.thirdpay.device;

public interface NetworkStatusListener {
   void onNetworkStatus(boolean ready);
}

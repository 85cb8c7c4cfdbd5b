/*
 * Second step of the startup chain, reaching SystemInfo through InitCallback and InitThread. A
 * successful non-null result is stored as the IMSI, its first three characters become the operator
 * prefix, and request 1001 follows. Any failure sends 0 to the handler.
 */
package me.pplay.thirdpay.device;

import me.pplay.thirdpay.log.Logger;
import me.pplay.thirdpay.request.RequestDispatcher;
import me.pplay.thirdpay.request.ResponseCallback;

final class ImsiCallback implements ResponseCallback {
   final InitCallback owner;

   ImsiCallback(InitCallback owner) {
      this.owner = owner;
   }

   @Override
   public final void onResponse(long code, Object result) {
      if(code != 0L || result == null) {
         this.owner.owner.owner.handler.sendEmptyMessage(0);
         Logger.log("exception start payment account get imsi fail !!!!");
      } else {
         this.owner.owner.owner.imsi = (String)result;
         owner.owner.owner.operatorPrefix = owner.owner.owner.imsi.substring(0, 3);
         Logger.log("getSystemInfo get imsi ok " + owner.owner.owner.imsi);
         RequestDispatcher.getInstance().request(1001, null, new PlayMeIdCallback(this));
      }
   }
}

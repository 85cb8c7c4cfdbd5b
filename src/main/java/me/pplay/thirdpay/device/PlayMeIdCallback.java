/*
 * Last step of the startup chain, reaching SystemInfo through ImsiCallback, InitCallback and
 * InitThread. A successful non-null result is stored as the PlayMeId. It is decoded with
 * PlayMeId.decode twice, once for the hsman value and once for the hstype value, and the
 * dispatcher's agent is stored. Message 1 then makes the listener report true. Any failure sends 0
 * instead, so the listener gets false.
 */
package me.pplay.thirdpay.device;

import me.pplay.android.playmeid.PlayMeId;
import me.pplay.thirdpay.log.Logger;
import me.pplay.thirdpay.request.RequestDispatcher;
import me.pplay.thirdpay.request.ResponseCallback;

final class PlayMeIdCallback implements ResponseCallback {
   final ImsiCallback owner;

   PlayMeIdCallback(ImsiCallback owner) {
      this.owner = owner;
   }

   @Override
   public final void onResponse(long code, Object result) {
      if(code != 0L || result == null) {
    	  this.owner.owner.owner.owner.handler.sendEmptyMessage(0);
    	  Logger.log("exception start payment account get payment fail !!!!");
      } else {
    	  this.owner.owner.owner.owner.playMeId = (String)result;
    	  Logger.log("getSystemInfo get playmeid ok " + this.owner.owner.owner.owner.playMeId);
    	  this.owner.owner.owner.owner.ownHsman = PlayMeId.decode(this.owner.owner.owner.owner.playMeId).getHsman();
    	  this.owner.owner.owner.owner.ownHstype = PlayMeId.decode(this.owner.owner.owner.owner.playMeId).getHstype();
    	  this.owner.owner.owner.owner.xplayAgent = RequestDispatcher.getInstance().getAgent();
    	  Logger.log("getSystemInfo mOwnHsman = " + this.owner.owner.owner.owner.ownHsman 
    			  + ", mOwnHstype = " 
    			  + this.owner.owner.owner.owner.ownHstype
    			  + ", mXplayAgent = "
    			  + this.owner.owner.owner.owner.xplayAgent);
    	  this.owner.owner.owner.owner.handler.sendEmptyMessage(1);
      }
   }
}

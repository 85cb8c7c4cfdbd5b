/*
 * First step of the startup chain. When request 1008 succeeds with code 0 it requests 1000 for
 * ImsiCallback; any other code sends 0, so the listener reports false.
 */
package me.pplay.thirdpay.device;

import me.pplay.thirdpay.log.Logger;
import me.pplay.thirdpay.request.RequestDispatcher;
import me.pplay.thirdpay.request.ResponseCallback;

final class InitCallback implements ResponseCallback {
   final InitThread owner;

   InitCallback(InitThread owner) {
      this.owner = owner;
   }

   @Override
   public final void onResponse(long code, Object result) {
      if(code == 0L) {
         RequestDispatcher.getInstance().request(1000, null, new ImsiCallback(this));
      } else {
         this.owner.owner.handler.sendEmptyMessage(0);
         Logger.log("exception start payment initDataNetwork fail !!!!");
      }
   }
}

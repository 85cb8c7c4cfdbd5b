/*
 * Dispatches messages posted to MainActivity's handler according to msg.what. Code 2 carries a map
 * holding the page url and a Google key; the page is loaded first, then Google billing is
 * initialised with that key. Code 4 closes the activity and code 1 starts PayLogic's order
 * manager. Any other code is only logged.
 */
package me.pplay.thirdpay;

import android.os.Handler;
import android.os.Message;

import java.util.HashMap;

import me.pplay.thirdpay.google.GooglePay;
import me.pplay.thirdpay.log.Logger;
import me.pplay.thirdpay.paylogic.PayLogic;

final class MainHandler extends Handler {
                    final MainActivity activity;
                    
                    MainHandler(final MainActivity mainActivity) {
                        super();
                        this.activity = mainActivity;
                    }
                    
                    public final void handleMessage(final Message msg) {
                    	super.handleMessage(msg);
                		Logger.log("MainActivity handleMessage msg = " + msg);
                        if (2 == msg.what) {
                            // The cast is unchecked: obj must be a HashMap of strings, otherwise a
                            // ClassCastException is thrown here.
                            final HashMap<String, String> hashMap = (HashMap<String, String>)msg.obj;
                            final String url = hashMap.get("url");
                            final String googlekey = hashMap.get("googlekey");
                            this.activity.loadUrl(url);
                            GooglePay.getInstance().init(activity, googlekey);
                        }
                        else if(4 == msg.what) {
                        	this.activity.finish();
                        }
                        else if(1 == msg.what) {
                        	PayLogic.getInstance().startOrderManager(this.activity);
                        }
                    }
                }

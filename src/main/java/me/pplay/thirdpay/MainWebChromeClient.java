/*
 * Chrome client for MainActivity's WebView that only logs when a page asks to close its window;
 * the default handling still runs, and the stored activity is not used.
 */
package me.pplay.thirdpay;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

import me.pplay.thirdpay.log.Logger;

final class MainWebChromeClient extends WebChromeClient {
                    final MainActivity activity;
                    
                    MainWebChromeClient(final MainActivity mainActivity) {
                        super();
                        this.activity = mainActivity;
                    }
                    
                    public final void onCloseWindow(final WebView webView) {
                        Logger.log("onCloseWindow");
                        super.onCloseWindow(webView);
                    }
                }

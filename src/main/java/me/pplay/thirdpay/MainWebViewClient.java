/*
 * Ties MainActivity's progress dialog and its URL routing to WebView page events. The dialog is
 * shown when a page starts loading and dismissed when it finishes; exceptions in either step are
 * logged rather than thrown. Every link is first offered to MainActivity.handleUrl, and only URLs
 * it declines are loaded back into the same WebView.
 */
package me.pplay.thirdpay;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import me.pplay.thirdpay.log.Logger;

final class MainWebViewClient extends WebViewClient {
                    final MainActivity activity;
                    
                    MainWebViewClient(final MainActivity mainActivity) {
                        super();
                        this.activity = mainActivity;
                    }
                    
                    public final void onPageFinished(final WebView webView, final String url) {
                        try {
                        	// The isShowing check skips dismiss when the dialog is already closed,
                        	// for instance when a second page finishes after the first one
                        	// dismissed it.
                        	if (activity.progressDialog.isShowing()) {
                                activity.progressDialog.dismiss();
                            }
                        }
                        catch (Exception ex) {
                        	Logger.log(ex);
                        }
                        super.onPageFinished(webView, url);
                    }
                    
                    public final void onPageStarted(final WebView webView, final String url, final Bitmap bitmap) {
                        try {
                        	activity.progressDialog.show();
                        }
                        catch (Exception ex) {
                        	Logger.log(ex);
                        }
                        super.onPageStarted(webView, url, bitmap);
                    }
                    
                    public final void onReceivedError(final WebView webView, final int errorCode, final String description, final String failingUrl) {
                        super.onReceivedError(webView, errorCode, description, failingUrl);
                        Logger.log("onReceivedError view = " + webView + ", errorCode = " + errorCode + ", description = " + description + ", failingUrl = " + failingUrl);
                    }
                    
                    public final boolean shouldOverrideUrlLoading(final WebView webView, final String url) {
                    	Logger.log("shouldOverrideUrlLoading view = " + webView + ", url = " + url);
                        // A true result from handleUrl means the activity has dealt with the URL,
                        // so the WebView does not load it.
                        if (!this.activity.handleUrl(url)) {
                            webView.loadUrl(url);
                        }
                        // Returning true always cancels the WebView's own navigation; any loading
                        // happens only through the loadUrl call above.
                        return true;
                    }
                }

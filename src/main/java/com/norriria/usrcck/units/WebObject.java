/*
 * Object exposed to page JavaScript: it keeps the activity, builds a BstConfig from it, and hands
 * the page's cancel-payment call to the game callback on the UI thread.
 */
package com.norriria.usrcck.units;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import com.norriria.usrcck.BstProxyManager;

// 页面中的 android 对象
public class WebObject {
    private Activity mActivity;
    private BstProxyManager gCallback;

    public WebObject(Activity activity) {
        mActivity = activity;
    }

    /**
     * Must be set before the page calls onCancelPayment, because run dereferences it.
     */
    public void setgCallback(BstProxyManager callback) {
        gCallback = callback;
    }

    public BstConfig getBstConfig() {
        return new BstConfig(mActivity);
    }

    // 页面在 WebView 自己的线程上调用, 回调交给 UI 线程
    @JavascriptInterface
    public void onCancelPayment() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                gCallback.onCancelPayment();
            }
        });
    }
}

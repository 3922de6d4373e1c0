/*
 * Sample game activity that loads the relative payment page into a TempView, adds it to the
 * content view, and removes it when the page cancels payment.
 */
package com.norriria.usrcck.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;

import com.norriria.usrcck.BstProxyManager;
import com.norriria.usrcck.units.TempView;

// 游戏一方: 显示支付页, 页面取消支付时关掉它
public class ExampleActivity extends Activity implements BstProxyManager {
    private TempView tempView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tempView = new TempView(this);
        tempView.loadUrl(this, this, "payment/index.html");
        addContentView(tempView, tempView.getLayoutParams());
    }

    /**
     * Needs tempView to still be attached, because getParent returns null once it has been
     * removed.
     */
    @Override
    public void onCancelPayment() {
        ((ViewGroup) tempView.getParent()).removeView(tempView);
    }
}

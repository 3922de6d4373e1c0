package com.norriria.usrcck;

// 游戏实现的回调, 由 TempView.loadUrl 传入
public interface BstProxyManager {
    void onCancelPayment();
}

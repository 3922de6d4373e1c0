/*
 * Plain WebView subclass that only forwards the Context constructor.
 */
package com.norriria.usrcck.units;

import android.content.Context;
import android.webkit.WebView;

public class CorWebView extends WebView {
    public CorWebView(Context context) {
        super(context);
    }
}

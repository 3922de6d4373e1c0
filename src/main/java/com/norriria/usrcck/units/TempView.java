package com.norriria.usrcck.units;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.norriria.usrcck.BstProxyManager;
import com.norriria.usrcck.type.Orientation;
import com.norriria.usrcck.util.GlobalLayoutUtil;

public class TempView extends RelativeLayout {
    /**
     * Stays null until loadUrl runs; the client callbacks below reach the view through this field.
     */
    private CorWebView webView=null;
    private WebObject webObject;
    private Activity mActivity;
    private String url;
    public TempView(Context context) {
        super(context);
    }

    public void loadUrl(Activity activity, BstProxyManager callback, String url) {
        this.url = url;
        mActivity = activity;
        webView = new CorWebView(activity);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // 允许访问文件
        webSettings.setAllowFileAccess(true);
        // 设置可以支持缩放
        webSettings.setSupportZoom(true);
        // 设置是否出现缩放工具
        webSettings.setBuiltInZoomControls(true);
        // 缓存
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // 启用本地DOM存储
        webSettings.setDomStorageEnabled(true);
        // 启用地理定位
        webSettings.setGeolocationEnabled(true);
        // 设置webView可以加载图片
        webSettings.setLoadsImagesAutomatically(true);
        // 允许访问内容提供者
        webSettings.setAllowContentAccess(true);
        // 设置布局算法以适应屏幕
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean bRet;
                BstLog.e("Temp","shouldOverrideUrlLoading url:"+url);
                if (url == null) {
                    bRet = false;
                }else if (url.startsWith("weixin://biz/ww/kefu/https://work.weixin.qq.com/kfid/")) {
                    webView.goBack();
                    Intent intent = null;
                    try {
                        // setComponent(null) clears any explicit target so the system resolves the
                        // handler. A parse error or a missing handler lands in the catch, which
                        // shows a toast instead.
                        intent = Intent.parseUri(  url, Intent.URI_INTENT_SCHEME);
                        intent.addCategory( Intent.CATEGORY_BROWSABLE );
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setComponent(null);
                        activity.startActivity( intent );
                    } catch (Throwable e) {
                        e.printStackTrace();
                        Toast.makeText(activity, "请检查是否已经安装微信", Toast.LENGTH_LONG).show();
                    }
                    bRet = true;
                }else if (url.startsWith("weixin://biz/ww/")) {
                    Intent intent = null;
                    try {
                        intent = Intent.parseUri(  url, Intent.URI_INTENT_SCHEME );
                        intent.addCategory( Intent.CATEGORY_BROWSABLE );
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setComponent(null);
                        activity.startActivity( intent );
                    } catch (Throwable e) {
                        e.printStackTrace();
                        Toast.makeText(activity, "请检查是否已经安装微信", Toast.LENGTH_LONG).show();
                    }
                    bRet = true;
                } else {
                    // Any other URL is loaded into this same view and reported as handled, so
                    // navigation stays inside the overlay.
                    view.loadUrl(url);
                    bRet = true;
                }
                return bRet;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The first script wires the element with id cancel-payment-button to
                // window.onCancelPayment. The second script defines that function to call
                // android.onCancelPayment on the interface bound below. The handler looks the
                // function up only at click time, so defining it afterwards still works. If the
                // page has no such element, the first script fails inside the page, but the second
                // is a separate evaluation and still runs.
                String js = "javascript:(function() {" +
                        "document.getElementById('cancel-payment-button').onclick = function() {" +
                        "    window.onCancelPayment();" +
                        "};" +
                        "})();";
// 执行JavaScript代码
                webView.evaluateJavascript(js, null);
                webView.evaluateJavascript("javascript:window.onCancelPayment = function() {" +
                        "    android.onCancelPayment();" +
                        "}", null);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                // Resource URLs containing this path are only logged.
                if(url.indexOf("/payment/index.apsx")>-1){
                    BstLog.i("pay_url", url);

                }
                try{
                    // Profile links are caught here, as resource loads, rather than as
                    // navigations. Any exception is swallowed so that the base onLoadResource
                    // still runs.
                    if(url.startsWith("weixin://biz/ww/profile")){
                        Intent intent = Intent.parseUri(  url, Intent.URI_INTENT_SCHEME );
                        intent.addCategory( Intent.CATEGORY_BROWSABLE );
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setComponent(null);
                        activity.startActivity( intent );
                        webView.goBack();
                    }
                } catch(Exception e){
                    e.printStackTrace();
                }
                super.onLoadResource(view, url);
            }
        });
        // The object is bound to the callback and exposed as "android", the name the injected
        // script calls.
        webObject = new WebObject(activity);
        webObject.setgCallback(callback);
        webView.addJavascriptInterface(webObject, "android");
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        Window window = activity.getWindow();
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        webView.setForegroundGravity(Gravity.CENTER);
        webView.requestFocus();
        RelativeLayout.LayoutParams params = null;
        // In landscape with heightPixels 1080, the view is 1350 wide and 1060 high. In portrait
        // with widthPixels 1085, 1085/10 truncates to 108, giving a width of 952 and a height of
        // 1215.
        if(TextUtils.equals(BstConfig.getIsLandscape(activity),Orientation.Landscape)){
            params = new RelativeLayout.LayoutParams(dm.heightPixels * 5/4, dm.heightPixels-20);
        }else{
            params = new RelativeLayout.LayoutParams((dm.widthPixels/10)*9-20, (dm.widthPixels/10)*9*5/4);
        }
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        webView.setLayoutParams(params);
        String doMain = webObject.getBstConfig().getBstDomain();
        // An http or https URL, in any letter case, is used as given. Anything else is appended to
        // the domain with no separator added, so either the domain or the path must carry the
        // slash.
        if(!(url.toLowerCase().startsWith("http://") || url.toLowerCase().startsWith("https://"))){
            doMain = doMain + url;
        }else{
            doMain = url;
        }
        BstLog.i("NoticeView", "url: "+doMain);
        webView.loadUrl(doMain);
        // The flags are set again after loading, now also hiding the status bar and letting the
        // window extend past the screen insets.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN); // hide nav bar and status bar
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);// hide status bar
        ActionBar actionBar = activity.getActionBar(); // hide title bar
        if (actionBar != null) {
            actionBar.hide();
        }
        // The overlay fills its parent, and the empty click listener below makes it clickable so
        // taps outside the page don't fall through.
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // consume clicks so they don't reach the views underneath
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // A transparent background lets areas the page leaves unpainted show whatever lies behind
        // the web view.
        webView.setBackgroundColor(Color.TRANSPARENT);
        addView(webView);
        // The helper is not stored here; its listener stays registered on this view, and release()
        // is never called on it from this class.
        new GlobalLayoutUtil(activity, this, webView);
    }
}

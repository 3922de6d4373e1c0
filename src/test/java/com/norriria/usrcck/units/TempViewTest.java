/*
 * Robolectric tests for TempView, run through ExampleActivity. Each test injects manifest metadata
 * and builds the activity, then takes the TempView as the content root's first child and the
 * WebView as its first child. The tests check how URLs resolve against bst_domain, how the web
 * view is sized for each orientation, how the WebViewClient handles WeChat links and how
 * cancel-payment reaches the main thread.
 */
package com.norriria.usrcck.units;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.norriria.usrcck.example.ExampleActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TempViewTest {
    private static final String DOMAIN = "https://pay.game.test/";

    private ExampleActivity activity;
    private TempView tempView;
    private WebView webView;

    /**
     * Metadata must be written into the shadow package info before the activity is built, because
     * setup runs onCreate, which loads the page; a null orientation gives portrait sizing.
     */
    private void start(String orientation) {
        Application app = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        metaData.putString("bst_domain", DOMAIN);
        metaData.putString("bst_orientation", orientation);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = metaData;
        activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        tempView = (TempView) content.getChildAt(0);
        webView = (WebView) tempView.getChildAt(0);
    }

    /**
     * Returns the client that TempView installed, so tests can call its callbacks directly as the
     * WebView would.
     */
    private WebViewClient client() {
        return shadowOf(webView).getWebViewClient();
    }

    /**
     * Checks for a view intent with the exact URL that is browsable and carries
     * FLAG_ACTIVITY_NEW_TASK.
     */
    private static void assertWeChatIntent(Intent intent, String url) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void showsRelativePageOnDomainInPortrait() {
        // Portrait sizing example: with widthPixels 320, width is 32*9-20 = 268 and height is
        // 288*5/4 = 360.
        start(null);
        assertTrue(webView instanceof CorWebView);
        // The relative path is appended to bst_domain as it stands.
        assertEquals(DOMAIN + "payment/index.html", shadowOf(webView).getLastLoadedUrl());
        assertTrue(shadowOf(webView).getJavascriptInterface("android") instanceof WebObject);
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        ViewGroup.LayoutParams params = webView.getLayoutParams();
        assertEquals((dm.widthPixels / 10) * 9 - 20, params.width);
        assertEquals((dm.widthPixels / 10) * 9 * 5 / 4, params.height);
    }

    @Test
    public void landscapeSizeAndAbsoluteAddress() {
        start("landscape");
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        // With heightPixels 470, width is 2350/4 = 587 by integer division and height is 450.
        assertEquals(dm.heightPixels * 5 / 4, webView.getLayoutParams().width);
        assertEquals(dm.heightPixels - 20, webView.getLayoutParams().height);

        // A second TempView checks that an absolute address with a capitalised scheme loads
        // without the domain prefix.
        TempView other = new TempView(activity);
        other.loadUrl(activity, activity, "HTTPS://notice.game.test/a.html");
        assertEquals("HTTPS://notice.game.test/a.html", shadowOf((WebView) other.getChildAt(0)).getLastLoadedUrl());
    }

    @Test
    public void weChatLinksOpenWeChat() {
        start(null);
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        String kefu = "weixin://biz/ww/kefu/https://work.weixin.qq.com/kfid/kfc0123";
        assertTrue(client().shouldOverrideUrlLoading(webView, kefu));
        assertWeChatIntent(app.getNextStartedActivity(), kefu);

        String other = "weixin://biz/ww/chat?id=7";
        assertTrue(client().shouldOverrideUrlLoading(webView, other));
        assertWeChatIntent(app.getNextStartedActivity(), other);

        String profile = "weixin://biz/ww/profile/abc";
        // A WeChat link that arrives as a resource load also launches the intent.
        client().onLoadResource(webView, profile);
        assertWeChatIntent(app.getNextStartedActivity(), profile);
    }

    @Test
    public void missingWeChatShowsToastAndWebLinksStayInView() {
        start(null);
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // checkActivities makes startActivity throw when no activity matches, which simulates
        // WeChat not being installed.
        app.checkActivities(true);
        assertTrue(client().shouldOverrideUrlLoading(webView, "weixin://biz/ww/kefu/https://work.weixin.qq.com/kfid/x"));
        assertEquals("请检查是否已经安装微信", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        assertTrue(client().shouldOverrideUrlLoading(webView, "weixin://biz/ww/chat"));
        assertEquals("请检查是否已经安装微信", ShadowToast.getTextOfLatestToast());
        // Failed launches leave no started activity recorded.
        assertNull(app.getNextStartedActivity());

        // Ordinary web links are also consumed, but they load in the same view.
        assertTrue(client().shouldOverrideUrlLoading(webView, DOMAIN + "next.html"));
        assertEquals(DOMAIN + "next.html", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void cancelPaymentReachesGameOnMainThread() throws Exception {
        start(null);
        // Finishing the page injects a script that defines window.onCancelPayment to call the
        // android bridge.
        client().onPageFinished(webView, DOMAIN + "payment/index.html");
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(js, js.contains("window.onCancelPayment = function() {    android.onCancelPayment();"));

        final WebObject android = (WebObject) shadowOf(webView).getJavascriptInterface("android");
        // A separate thread plays the WebView's JavaScript thread.
        Thread pageThread = new Thread(new Runnable() {
            @Override
            public void run() {
                android.onCancelPayment();
            }
        });
        pageThread.start();
        pageThread.join();
        // After join the callback is only queued on the main looper, so the view stays attached
        // until the looper is idled.
        assertNotNull(tempView.getParent());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(tempView.getParent());
    }
}

/*
 * Robolectric tests for GlobalLayoutUtil's keyboard handling. A keyboard is simulated by shrinking
 * the default display height and firing a global layout pass. The tests check the bottom padding
 * added to the content child, the delayed scroll-into-view script and the threshold below which
 * nothing changes. They also check that release restores the padding and ignores later changes.
 */
package com.norriria.usrcck.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.norriria.usrcck.example.ExampleActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplay;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class GlobalLayoutUtilTest {

    // 软键盘: 可见区域缩小 height, 视图高度不变
    private static void showKeyboard(View view, int height) {
        View root = view.getRootView();
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(root.getHeight() - height);
        root.getViewTreeObserver().dispatchOnGlobalLayout();
    }

    /**
     * Computes the threshold the tests expect: the larger of 80dp and 15% of the root height. At
     * density 1.0 with a root height of 800, that is max(80, 120) = 120.
     */
    private static int minimumKeyboard(Activity activity, View view) {
        int dp80 = Math.round(80 * activity.getResources().getDisplayMetrics().density);
        return Math.max(dp80, (int) (view.getRootView().getHeight() * 0.15f));
    }

    @Test
    public void keyboardRaisesTempViewAndScrollsFocusedField() {
        Application app = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        metaData.putString("bst_domain", "https://pay.game.test/");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = metaData;
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        ViewGroup tempView = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        WebView webView = (WebView) tempView.getChildAt(0);
        // Original padding, kept to check that the keyboard height is added on top of it and later
        // removed.
        int bottom = tempView.getPaddingBottom();
        int min = minimumKeyboard(activity, tempView);

        // A keyboard one pixel below the threshold is ignored.
        showKeyboard(tempView, min - 1);
        assertEquals(bottom, tempView.getPaddingBottom());

        showKeyboard(tempView, min);
        assertEquals(bottom + min, tempView.getPaddingBottom());
        // The scroll script runs only after 120 ms: nothing at 119 ms, evaluated at 120 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(119));
        assertEquals(null, shadowOf(webView).getLastEvaluatedJavascript());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("scrollIntoView"));

        // A keyboard height of zero restores the original padding.
        showKeyboard(tempView, 0);
        assertEquals(bottom, tempView.getPaddingBottom());
    }

    @Test
    public void contentChildFollowsKeyboardUntilReleased() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout layout = new FrameLayout(activity);
        // The existing 7 px padding shows that the util adds to and restores existing padding
        // rather than overwriting it.
        layout.setPadding(0, 0, 0, 7);
        activity.setContentView(layout);
        // Idling the looper lets pending layout work run before and after the util is constructed.
        shadowOf(Looper.getMainLooper()).idle();
        GlobalLayoutUtil util = new GlobalLayoutUtil(activity);
        shadowOf(Looper.getMainLooper()).idle();
        // Adding 50 keeps the keyboard height clearly above the threshold.
        int keyboard = minimumKeyboard(activity, layout) + 50;

        showKeyboard(layout, keyboard);
        assertEquals(7 + keyboard, layout.getPaddingBottom());

        util.release();
        assertEquals(7, layout.getPaddingBottom());
        // After release, further keyboard changes no longer alter the padding.
        showKeyboard(layout, keyboard + 10);
        assertEquals(7, layout.getPaddingBottom());
    }
}

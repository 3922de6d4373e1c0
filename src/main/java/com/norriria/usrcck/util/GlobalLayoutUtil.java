/*
 * Keeps a target view's content above the soft keyboard by adding the keyboard height to its
 * bottom padding. When a WebView is given, it also scrolls the focused form field into view. A
 * global-layout listener on the root view recomputes the keyboard height from the window's visible
 * frame on every layout pass. An attach-state listener adds that listener when the view joins a
 * window, and removes it and clears the inset when the view leaves. Padding is always rebuilt from
 * the values captured at bind time, so insets never accumulate.
 */
package com.norriria.usrcck.util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.FrameLayout;

public class GlobalLayoutUtil {
    /**
     * An inset only counts as the keyboard when it reaches the larger of 80dp and 15% of the root
     * height.
     */
    private static final float KEYBOARD_VISIBLE_RATIO = 0.15f;
    private static final int MIN_KEYBOARD_HEIGHT_DP = 80;
    /**
     * The delay lets the padded relayout settle before the page is scrolled.
     */
    private static final long FOCUSED_ELEMENT_SCROLL_DELAY_MS = 120L;
    /**
     * Acts only on a focused input, textarea, select or editable element. It aligns the element's
     * bottom into view, then scrolls so its top sits 30% down the viewport. For example, with
     * innerHeight 800 and top 500, it scrolls down by 260px. Offsets of 1px or less are ignored.
     */
    private static final String SCROLL_FOCUSED_ELEMENT_JS =
            "(function(){" +
                    "var active=document.activeElement;" +
                    "if(!active){return;}" +
                    "var tag=(active.tagName||'').toLowerCase();" +
                    "if(tag!=='input'&&tag!=='textarea'&&tag!=='select'&&!active.isContentEditable){return;}" +
                    "if(typeof active.scrollIntoView==='function'){" +
                    "active.scrollIntoView(false);" +
                    "}" +
                    "if(typeof active.getBoundingClientRect!=='function'){return;}" +
                    "var rect=active.getBoundingClientRect();" +
                    "var offset=rect.top-(window.innerHeight*0.3);" +
                    "if(Math.abs(offset)>1&&typeof window.scrollBy==='function'){window.scrollBy(0, offset);}" +
            "})();";

    private final Activity activity;
    private final View layoutView;
    private final WebView webView;
    /**
     * Reused on every layout pass instead of allocating a new Rect.
     */
    private final Rect visibleRect = new Rect();
    private final ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener =
            new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    updateKeyboardInset();
                }
            };
    private final View.OnAttachStateChangeListener attachStateChangeListener =
            new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    registerGlobalLayoutListener();
                    // Posted so the first measurement runs after the attach-time layout has given
                    // the view a height.
                    layoutView.post(new Runnable() {
                        @Override
                        public void run() {
                            updateKeyboardInset();
                        }
                    });
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    unregisterGlobalLayoutListener();
                    applyKeyboardInset(0);
                }
            };

    private int basePaddingLeft;
    private int basePaddingTop;
    private int basePaddingRight;
    private int basePaddingBottom;
    /**
     * MIN_VALUE ensures the first apply always goes through, even when the inset is 0.
     */
    private int lastKeyboardInset = Integer.MIN_VALUE;
    private boolean globalLayoutListenerRegistered;
    /**
     * Once set it is never cleared, so a released instance can't be rebound.
     */
    private boolean released;

    // WebView 键盘避让入口
    public GlobalLayoutUtil(Activity activity, View layoutView, WebView webView) {
        this.activity = activity;
        this.layoutView = layoutView;
        this.webView = webView;
        bindTargetView();
    }

    /**
     * Targets the first child of the activity's content frame; with no child, the target is null
     * and the instance does nothing.
     */
    public GlobalLayoutUtil(Activity activity) {
        this(activity, findActivityContentChild(activity), null);
    }

    public GlobalLayoutUtil(Activity activity, View layoutView) {
        // Scrolling is enabled only when the target itself is a WebView.
        this(activity, layoutView, layoutView instanceof WebView ? (WebView) layoutView : null);
    }

    private void bindTargetView() {
        // With no activity or no view nothing is registered, which also guarantees that the dp2px
        // call in updateKeyboardInset always has an activity.
        if (layoutView == null || activity == null) {
            return;
        }
        basePaddingLeft = layoutView.getPaddingLeft();
        basePaddingTop = layoutView.getPaddingTop();
        basePaddingRight = layoutView.getPaddingRight();
        basePaddingBottom = layoutView.getPaddingBottom();
        if (layoutView instanceof ViewGroup) {
            ((ViewGroup) layoutView).setClipToPadding(false);
        }
        layoutView.addOnAttachStateChangeListener(attachStateChangeListener);
        // The attach callback won't fire for a window the view is already in, so registration is
        // done here directly.
        if (layoutView.isAttachedToWindow()) {
            registerGlobalLayoutListener();
            layoutView.post(new Runnable() {
                @Override
                public void run() {
                    updateKeyboardInset();
                }
            });
        }
    }

    public void release() {
        if (released || layoutView == null) {
            return;
        }
        released = true;
        unregisterGlobalLayoutListener();
        layoutView.removeOnAttachStateChangeListener(attachStateChangeListener);
        applyKeyboardInset(0);
    }

    private void registerGlobalLayoutListener() {
        if (globalLayoutListenerRegistered) {
            return;
        }
        View observerView = getObserverView();
        if (observerView == null) {
            return;
        }
        ViewTreeObserver viewTreeObserver = observerView.getViewTreeObserver();
        // If the observer is dead, the flag stays false and the next attach retries the
        // registration.
        if (viewTreeObserver.isAlive()) {
            viewTreeObserver.addOnGlobalLayoutListener(globalLayoutListener);
            globalLayoutListenerRegistered = true;
        }
    }

    private void unregisterGlobalLayoutListener() {
        if (!globalLayoutListenerRegistered) {
            return;
        }
        View observerView = getObserverView();
        if (observerView == null) {
            globalLayoutListenerRegistered = false;
            return;
        }
        ViewTreeObserver viewTreeObserver = observerView.getViewTreeObserver();
        if (viewTreeObserver.isAlive()) {
            viewTreeObserver.removeOnGlobalLayoutListener(globalLayoutListener);
        }
        globalLayoutListenerRegistered = false;
    }

    private void updateKeyboardInset() {
        if (released || layoutView == null) {
            return;
        }
        View observerView = getObserverView();
        if (observerView == null) {
            return;
        }
        int totalHeight = observerView.getHeight();
        // Before the first layout the height is 0, so the update is skipped and lastKeyboardInset
        // keeps its value.
        if (totalHeight <= 0) {
            return;
        }
        observerView.getWindowVisibleDisplayFrame(visibleRect);
        // With a root height of 2000 and a visible bottom of 1200, the raw height is 800. The
        // minimum is max(220 at density 2.75, 300) = 300, so the inset becomes 800. A 100px
        // navigation bar (bottom 1900) gives a raw height of 100, below the minimum, so the inset
        // is 0.
        totalHeight = Math.max(observerView.getHeight(), observerView.getRootView().getHeight());
        int rawKeyboardHeight = Math.max(0, totalHeight - visibleRect.bottom);
        int minimumVisibleHeight = Math.max(dp2px(MIN_KEYBOARD_HEIGHT_DP), (int) (totalHeight * KEYBOARD_VISIBLE_RATIO));
        int keyboardInset = rawKeyboardHeight >= minimumVisibleHeight ? rawKeyboardHeight : 0;
        applyKeyboardInset(keyboardInset);
    }

    private void applyKeyboardInset(int keyboardInset) {
        // An unchanged inset returns before requestLayout; without this check, each layout pass
        // would trigger another pass without end.
        if (layoutView == null || lastKeyboardInset == keyboardInset) {
            return;
        }
        lastKeyboardInset = keyboardInset;
        layoutView.setPadding(
                basePaddingLeft,
                basePaddingTop,
                basePaddingRight,
                basePaddingBottom + keyboardInset
        );
        layoutView.requestLayout();
        // Scrolling runs only while the keyboard shows, and it rechecks attachment because the
        // view may leave its window during the delay.
        if (keyboardInset > 0 && webView != null) {
            webView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (webView.isAttachedToWindow()) {
                        webView.evaluateJavascript(SCROLL_FOCUSED_ELEMENT_JS, null);
                    }
                }
            }, FOCUSED_ELEMENT_SCROLL_DELAY_MS);
        }
    }

    private View getObserverView() {
        if (layoutView != null) {
            // getRootView returns the view itself when it has no parent, so the decor-view
            // fallback is reached only when there is no target view.
            View rootView = layoutView.getRootView();
            if (rootView != null) {
                return rootView;
            }
        }
        return activity != null && activity.getWindow() != null ? activity.getWindow().getDecorView() : null;
    }

    private int dp2px(int dp) {
        return Math.round(dp * activity.getResources().getDisplayMetrics().density);
    }

    private static View findActivityContentChild(Activity activity) {
        if (activity == null) {
            return null;
        }
        FrameLayout content = activity.findViewById(android.R.id.content);
        if (content == null || content.getChildCount() <= 0) {
            return null;
        }
        return content.getChildAt(0);
    }
}

/*
 * Resizes the first child of the activity's content frame so it fits above the soft keyboard.
 * assistActivity builds an instance, which registers a global-layout listener on that child. On
 * each layout pass the listener compares the visible window height with the last one it saw. When
 * the height changes, it sets the child's height either to the visible height or back to the full
 * root height, then requests a new layout. usableHeightPrevious starts at 0, so the first layout
 * pass always applies a height.
 */
package com.renririx.athleticsmaniagames.tools;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * Workaround for Android bug 5497: resizes the activity content when the soft keyboard
 * changes the visible display frame.
 */
public class AndroidBug5497Workaround {

    public static void assistActivity(Activity activity) {
        new AndroidBug5497Workaround(activity);
    }

    private View mChildOfContent;
    private int usableHeightPrevious;
    private FrameLayout.LayoutParams frameLayoutParams;

    private AndroidBug5497Workaround(Activity activity) {
        FrameLayout content = activity.findViewById(android.R.id.content);
        mChildOfContent = content.getChildAt(0);
        mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                possiblyResizeChildOfContent();
            }
        });
        // android.R.id.content is a FrameLayout, so its child carries FrameLayout.LayoutParams;
        // the listener later changes the height on this same object.
        frameLayoutParams = (FrameLayout.LayoutParams) mChildOfContent.getLayoutParams();
    }

    private void possiblyResizeChildOfContent() {
        int usableHeightNow = computeUsableHeight();
        if (usableHeightNow != usableHeightPrevious) {
            int usableHeightSansKeyboard = mChildOfContent.getRootView().getHeight();
            int heightDifference = usableHeightSansKeyboard - usableHeightNow;
            // The keyboard counts as shown when it hides more than a quarter of the root. For a
            // root of 2000 and a visible height of 1200, the difference is 800, which exceeds 500,
            // so the height becomes 1200. With a visible height of 1900 the difference is 100, so
            // the height goes back to 2000.
            if (heightDifference > (usableHeightSansKeyboard / 4)) {
                // keyboard probably just became visible
                frameLayoutParams.height = usableHeightSansKeyboard - heightDifference;
            } else {
                // keyboard probably just became hidden
                frameLayoutParams.height = usableHeightSansKeyboard;
            }
            mChildOfContent.requestLayout();
            // Recording the height means later layout passes with no change do nothing, which
            // stops requestLayout from looping.
            usableHeightPrevious = usableHeightNow;
        }
    }

    private int computeUsableHeight() {
        Rect r = new Rect();
        mChildOfContent.getWindowVisibleDisplayFrame(r);
        return (r.bottom - r.top);
    }
}

/*
 * Robolectric test of an AspectRatioImageView whose target id names a view that is not among its
 * ancestors. The view is laid out 200 px wide with wrap-content height inside a real activity
 * window. The expected height of 100 matches the 200 px width times the 0.5 width ratio.
 */
package com.norberex.dev.alldj.slowremix.Song;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    @Test
    public void aTargetThatIsNoAncestorLeavesTheHeightToTheWidthRatio() {
        // setup drives the activity through create, start and resume, so it has a window to lay
        // out into.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectRatioFlags, "1")
                .addAttribute(R.attr.targetViewId, "@android:id/text1")
                .addAttribute(R.attr.widthRatio, "0.5").build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(40);
        drawable.setIntrinsicHeight(20);
        view.setImageDrawable(drawable);
        // A fixed width of 200 with a wrap-content height leaves the height to the view's own
        // onMeasure.
        activity.setContentView(view, new ViewGroup.LayoutParams(200, ViewGroup.LayoutParams.WRAP_CONTENT));

        View root = activity.getWindow().getDecorView();
        // The root is measured at exactly 400 by 800, which leaves room for the 200 px layout
        // width.
        root.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        assertEquals(100, view.getMeasuredHeight());
    }
}

/*
 * Linear layout that reads a duration from its SlidingPanel styleable, defaulting to 300, and
 * loads the fade animation when it is built. animationListener hides the panel with GONE when an
 * animation it is attached to ends. SavedState parcels one visibility int after the base view
 * state, reading and writing in the same order.
 */
package com.norberex.dev.alldj.slowremix.Song;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
    private int duration = 300;
    private boolean isHidden = false;
    private Animation animation = null;
    /**
     * GONE rather than INVISIBLE, so the panel stops taking layout space once the animation ends.
     */
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        public final void onAnimationStart(Animation anim) {
        }

        public final void onAnimationEnd(Animation anim) {
            setVisibility(GONE);
        }

        public final void onAnimationRepeat(Animation anim) {
        }
    };

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // The fallback 300 matches the field's initial value, so leaving out the attribute changes
        // nothing.
        duration = a.getInt(R.styleable.SlidingPanel_duration, 300);
        a.recycle();
        animation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    static class SavedState extends android.view.View.BaseSavedState {
        /**
         * Parcel restoration goes through the two-argument constructor; its byte argument is
         * ignored and only picks that overload.
         */
        public static final Creator<SavedState> CREATOR = new Creator() {
            public final SlidingPanel.SavedState createFromParcel(Parcel in) {
                return new SlidingPanel.SavedState(in, (byte) 0);
            }

            public final SavedState[] newArray(int size) {
                return new SlidingPanel.SavedState[size];
            }
        };
        int visibility;

        private SavedState(Parcel in) {
            super(in);
            // Read after super so the order matches writeToParcel: base state first, then
            // visibility.
            this.visibility = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(this.visibility);
        }

        SavedState(Parcel in, byte ignored) {
            this(in);
        }
    }
}

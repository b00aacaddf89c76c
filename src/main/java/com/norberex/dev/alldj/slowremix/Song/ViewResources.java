package com.norberex.dev.alldj.slowremix.Song;

/**
 * The custom views' attribute arrays, in the index order that the views read.
 */
public final class ViewResources {
    public static final class Styleables {
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
        public static final int[] SlidingPanel = R.styleable.SlidingPanel;
    }
}

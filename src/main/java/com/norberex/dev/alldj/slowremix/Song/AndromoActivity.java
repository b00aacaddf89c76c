/*
 * Gives every playlist screen the same setup steps. onCreate sets the window's title mode, lets
 * the subclass inflate its layout, and then enables Up. onPostCreate runs after the subclass's own
 * onCreate and reads the toolbar colours from the theme for onToolbarSwatchReady. An Up press and
 * ParentChecker both use findParentClassName. So the Up arrow is shown under the same condition
 * that lets the Up press lead somewhere.
 */
package com.norberex.dev.alldj.slowremix.Song;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;

/**
 * Base of the playlist screens. The theme's action bar is the screen's toolbar; a screen without
 * one gets no title bar. Up goes to the first of the screen's parent screens that the manifest
 * declares.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // supportRequestWindowFeature must be called before any content is set, which is why this
        // check comes before setContentView.
        if (!isToolbarEnabled()) {
            supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        // The screen looks up its views as soon as this returns.
        setContentView();

        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar is null when the theme has no action bar, and Up is then not enabled
        // here.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Called after the screen's onCreate, so the views it colours are inflated by then.
        if (isToolbarEnabled()) {
            // A zero attribute id is taken to mean the theme sets no toolbar_theme, and the active
            // colour is then passed as -1.
            int toolbarTheme = ThemeUtils.getThemeAttrId(this, R.attr.toolbar_theme);
            onToolbarSwatchReady(ThemeUtils.getColorAttr(this, R.attr.colorPrimary),
                    toolbarTheme != 0
                            ? ThemeUtils.getThemeColor(ThemeUtils.getThemeStyle(this, toolbarTheme))
                            : -1);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            String parent = findParentClassName(this);
            if (parent != null) {
                // CLEAR_TOP brings back a parent already on the back stack and removes the screens
                // above it, instead of stacking a new copy. finish() then removes this screen as
                // well.
                Intent intent = new Intent().setClassName(this, parent);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }
        // Any other item, and Up when no parent is declared, falls through to the default
        // handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Ends a screen's onCreateOptionsMenu, after it has inflated its own items. This base has no
     * items of its own to add, so the flag changes nothing.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /** Shows the string resource as the toolbar title. */
    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /** Called when an ad that was held back may load. */
    public void onDelayedAdLoad() {
    }

    /** Sets the screen's layout. Called from onCreate. */
    protected abstract void setContentView();

    /**
     * Called once the screen's views exist, with the toolbar's colours: its background (the
     * theme's colorPrimary) and the colour drawn on it (the toolbar_theme's text colour); -1
     * stands for a colour the theme does not set.
     */
    protected abstract void onToolbarSwatchReady(int backgroundColor, int activeColor);

    /**
     * Read in both onCreate and onPostCreate. False gives a window with no title and skips
     * onToolbarSwatchReady.
     */
    protected abstract boolean isToolbarEnabled();

    /** Whether Up is shown: see {@link ParentChecker}. */
    protected abstract boolean isParentReachable();

    /** Class names of the screens that Up may go to, in order of preference. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** The first parent class name that the manifest declares as an activity, or null. */
    private static String findParentClassName(AndromoActivity activity) {
        // The names are tried front to back, and the first one that resolves wins. An empty array
        // gives null, so Up stays hidden.
        for (String name : activity.getParentClassNamesArray()) {
            Intent intent = new Intent().setClassName(activity, name);
            // resolveActivity returns null when no manifest activity matches the class name, so an
            // undeclared parent is skipped without an exception.
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                return name;
            }
        }
        return null;
    }

    /**
     * Tells whether a screen has a parent screen to go Up to.
     */
    public static class ParentChecker {

        /**
         * True when one of the activity's parent screens is declared in the manifest. Up works the
         * same in every navigation style, so the style does not change the answer.
         */
        public boolean isReachable(Activity activity, String navigationStyle) {
            // An activity that is not an AndromoActivity has no parent list and is always reported
            // unreachable.
            return activity instanceof AndromoActivity
                    && findParentClassName((AndromoActivity) activity) != null;
        }
    }
}

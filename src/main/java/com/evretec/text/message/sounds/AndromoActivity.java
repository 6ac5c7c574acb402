/*
 * Common base for the app's activities. Subclasses supply their layout and analytics labels, and
 * onCreate applies the layout, then shows or hides the support action bar and sets its up button.
 * Pressing up finishes the screen. By default the parent and detail hooks report none, so a
 * subclass must override them to change that.
 */
package com.evretec.text.message.sounds;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: sets the subclass's content view and the action bar, which
 * shows the title and, when a parent screen is reachable, the up button.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether an activity can go up to a parent screen.
     */
    public static class ParentChecker {

        /**
         * True when the activity's parent class names hold another class than its own. The
         * navigation style does not change the answer.
         */
        public boolean isReachable(Activity activity, String navigationStyle) {
            // Only this base class exposes parent names, so any other activity has none.
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            String own = activity.getClass().getName();
            for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                // Each entry is a simple class name prefixed with the package name. Example:
                // package "p" and entry "Home" give "p.Home". One entry that names a class other
                // than this one is enough to return true.
                if (!own.equals(activity.getPackageName() + "." + name)) {
                    return true;
                }
            }
            return false;
        }
    }

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * No parent classes by default, which makes ParentChecker answer false for this activity.
     */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Always false here, so onCreate shows no up button unless a subclass overrides this.
     */
    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Called when ads may be loaded after the screen has settled.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Called with a colour for the toolbar and the index of its body text colour.
     */
    protected void onToolbarSwatchReady(int swatch, int bodyTextIndex) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView runs after super.onCreate, so the AppCompat delegate is ready. It runs
        // before getSupportActionBar, so an action bar that the layout provides is found.
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        // A theme without an action bar gives null, and then the bar is left alone.
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    /**
     * Shows the title in the action bar.
     */
    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * Ends the subclass's onCreateOptionsMenu once it has inflated its menu.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hasSearch) {
        // The inflater and hasSearch are not used here. Only the menu goes to the framework
        // method, and its result is returned.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the up button, and pressing it finishes this screen rather than
        // starting a parent.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

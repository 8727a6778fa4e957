/*
 * Screens extend this class and supply their layout through the abstract setContentView() hook,
 * which onCreate calls before it configures the action bar and the status bar colour. onPostCreate
 * then reads the theme colours and hands them to onToolbarSwatchReady, passing -1 for both when
 * the toolbar is disabled or absent. Up navigation walks getParentClassNamesArray() in order and
 * opens the first class that ReachabilityChecker.isDeclared accepts. Subclasses turn Up on by
 * overriding isParentReachable() and getParentClassNamesArray(); the defaults give no parent.
 */
package com.callevio.rja3nabdinefhg;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base class of the app's screens. It sets the content view through the setContentView() hook,
 * sets up the action bar, Up navigation to a reachable parent screen, and reports the action bar's
 * colours to onToolbarSwatchReady.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isDetailActivity();

    /**
     * Sets the screen's layout; called from onCreate.
     */
    protected abstract void setContentView();

    /**
     * @return true when the screen colours the window itself
     */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * @return the class names of the screens that Up navigation may return to
     */
    public String[] getParentClassNamesArray() {
        // The default empty array makes the Up loop in onOptionsItemSelected find nothing, so the
        // event goes on to the superclass.
        return new String[0];
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Called once the action bar's colours are known; -1 means none.
     */
    protected void onToolbarSwatchReady(int primaryColor, int titleTextColor) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before the action bar is fetched, so a toolbar installed inside the
        // hook is the one configured below.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                // The Up arrow shows only when isParentReachable() is true, the same check that
                // onOptionsItemSelected makes.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
        // setStatusBarColor exists from API 21 (Lollipop); below that, and for screens that colour
        // the window themselves, the status bar keeps the theme's colour.
        if (!getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ThemeUtils.getAttrColor(this, R.attr.colorPrimaryDark));
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled() && getSupportActionBar() != null) {
            // A resource id of 0 is taken to mean the theme has no toolbar_theme, so the title
            // colour is reported as -1.
            int resid = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary),
                    resid != 0 ? ThemeUtils.toActiveColor(ThemeUtils.getThemeColor(this, resid)) : -1);
        } else {
            onToolbarSwatchReady(-1, -1);
        }
    }

    void setToolbarTitle(int titleRes) {
        // Without an action bar the title falls back to the activity's own title.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleRes);
        } else {
            setTitle(titleRes);
        }
    }

    /**
     * Finishes the options menu that a screen has inflated with inflater.
     *
     * @param addItems unused by this base, which adds no items of its own
     */
    boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // Up goes back to the first parent screen that this app declares.
            for (String className : getParentClassNamesArray()) {
                if (ReachabilityChecker.isDeclared(this, className)) {
                    Intent up = new Intent().setClassName(this, className);
                    // CLEAR_TOP with SINGLE_TOP removes the screens above an existing parent
                    // instance and reuses it instead of stacking a new copy; finish() then drops
                    // this screen as well.
                    up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(up);
                    finish();
                    return true;
                }
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tells whether a screen has a parent screen that Up navigation can reach.
     */
    static class ReachabilityChecker {

        ReachabilityChecker() {
        }

        /**
         * @param context the screen
         * @param navigation the app's navigation style; with "material" navigation a parent
         *                   screen is reached through the action bar's Up button
         * @return true when the screen is an AndromoActivity with a declared parent screen
         */
        boolean isReachable(Context context, String navigation) {
            // The navigation style must equal "material" exactly, case included; a null style or a
            // context that is not an AndromoActivity gives false.
            if ("material".equals(navigation) && context instanceof AndromoActivity) {
                for (String className : ((AndromoActivity) context).getParentClassNamesArray()) {
                    if (isDeclared(context, className)) return true;
                }
            }
            return false;
        }

        static boolean isDeclared(Context context, String className) {
            if (className == null || className.length() == 0) return false;
            try {
                // getActivityInfo throws NameNotFoundException when this package's manifest has no
                // such activity, which is how an undeclared class is told apart; the ComponentName
                // takes its package from context.
                context.getPackageManager().getActivityInfo(new ComponentName(context, className), 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
    }
}

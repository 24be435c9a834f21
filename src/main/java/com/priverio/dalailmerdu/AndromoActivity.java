package com.priverio.dalailmerdu;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: lays out the screen, sets up its toolbar with the title, offers the
 * up button when a parent screen can be reached, and asks the screen to load its ad once it has
 * settled.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    private static final long AD_LOAD_DELAY = 2000L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Finds the parent screen of a screen.
     */
    public static class ParentNavigator {

        /**
         * True when the screen names a parent screen that this app declares.
         * @param style the screen's navigation style
         */
        public boolean isReachable(Activity activity, String style) {
            return getParent(activity) != null;
        }

        ComponentName getParent(Activity activity) {
            if (!(activity instanceof AndromoActivity)) {
                return null;
            }
            for (String className : ((AndromoActivity) activity).getParentClassNamesArray()) {
                ComponentName parent = new ComponentName(activity, className);
                if (className.equals(activity.getClass().getName())) {
                    continue;
                }
                try {
                    activity.getPackageManager().getActivityInfo(parent, 0);
                    return parent;
                } catch (PackageManager.NameNotFoundException e) {
                    // Not a screen of this app
                }
            }
            return null;
        }
    }

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    /**
     * Sets the screen's layout.
     */
    protected abstract void setContentView();

    /**
     * Called once the toolbar's colors are known; -1 means no color.
     */
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
    }

    /**
     * Called a little after the screen is created, to load its ad.
     */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (isToolbarEnabled() && (toolbar != null)) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            }
            // The swatch is handed over once the screen has finished creating its views.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onToolbarSwatchReady(DisplayUtils.getAttrColor(AndromoActivity.this, R.attr.colorPrimary), -1);
                }
            });
        }
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * Finishes creating the options menu.
     * @param withCommonItems whether the base screen's own items are wanted; this app has none
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean withCommonItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The up button returns to the parent screen, or closes this one.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            ComponentName parent = new ParentNavigator().getParent(this);
            if (parent != null) {
                startActivity(new Intent().setComponent(parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

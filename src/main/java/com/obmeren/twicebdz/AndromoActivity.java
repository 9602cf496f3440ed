package com.obmeren.twicebdz;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: sets the screen's content view and toolbar, shows its title,
 * reports the toolbar's colours once the screen is laid out, gives the screen a delayed chance to
 * load its ad, and navigates up to a parent screen when one is reachable.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen's parent screens can be navigated to: in the "material" style, when
     * one of the class names the screen gives is an activity of this app.
     */
    public static class ParentResolver {
        public boolean isReachable(AndromoActivity activity, String style) {
            return "material".equals(style) && findParent(activity) != null;
        }

        Intent findParent(AndromoActivity activity) {
            for (String name : activity.getParentClassNamesArray()) {
                Intent intent = new Intent().setClassName(activity, name);
                if (activity.getPackageManager().resolveActivity(intent, 0) != null) {
                    return intent;
                }
            }
            return null;
        }
    }

    /** The ad is loaded this long after the screen shows, so it doesn't slow the start. */
    private static final long AD_DELAY = 1500L;

    private final Handler handler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** True when the screen colours the status bar itself. */
    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * The toolbar's colours are known: its background, and the colour for its content (-1 for the
     * theme's own).
     */
    protected void onToolbarSwatchReady(int primaryColor, int profileColor) {
    }

    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                getSupportActionBar().setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            }
        }
        if (!getHandleCustomWindowColor()) {
            getWindow().setStatusBarColor(ThemeUtils.getAttrColor(this, R.attr.colorPrimaryDark));
        }
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                onToolbarSwatchReady(ThemeUtils.getAttrColor(AndromoActivity.this, R.attr.colorPrimary), -1);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.handler.postDelayed(this.delayedAdLoad, AD_DELAY);
    }

    @Override
    protected void onPause() {
        this.handler.removeCallbacks(this.delayedAdLoad);
        super.onPause();
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * The screens' options menu: with upItem, an Up item is added when a parent is reachable.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean upItem) {
        if (upItem && isParentReachable()) {
            menu.add(Menu.NONE, android.R.id.home, Menu.NONE, R.string.navigate_up);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent parent = new ParentResolver().findParent(this);
            if (parent != null) {
                startActivity(parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }
}

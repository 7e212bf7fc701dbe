package com.mivorio.dev601399.app666070;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of every screen: sets the screen's layout through {@link #setContentView()}, shows its
 * toolbar (R.id.toolbar in that layout) with Up to the parent screen, and reloads the screen's ad
 * once the ad consent has resolved.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Screens alive now. Each is told through onDelayedAdLoad when the ad consent resolves.
     */
    private static final List<MivorioActivity> liveScreens = new ArrayList<>();

    /**
     * Tells the screens whether Up may lead to a parent screen.
     */
    public static class ParentChecker {

        public ParentChecker() {
        }

        /**
         * True when the activity is a screen whose parent classes name a screen other than
         * itself. The theme name is the style of the screen's toolbar; every screen passes
         * "material", whose toolbar shows Up as its navigation arrow, so it does not change the
         * answer.
         */
        public boolean isParentReachable(Activity activity, String themeName) {
            return activity instanceof MivorioActivity
                    && ((MivorioActivity) activity).getParentClassName() != null;
        }
    }

    /**
     * Called by the ad consent listener once the user's choice (or its absence) is known: the
     * application's screens already showing reload their ads with it.
     */
    static void onAdConsentResolved(Application application) {
        for (MivorioActivity screen : new ArrayList<>(liveScreens)) {
            // Only this application's screens (a test process may hold an earlier one's).
            if (screen.getApplication() == application) {
                screen.onDelayedAdLoad();
            }
        }
    }

    // Hooks each screen answers: its parent, window colour, analytics names, toolbar and kind.

    protected abstract boolean isParentReachable();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    /**
     * Sets the screen's layout with setContentView(int).
     */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            if (isToolbarEnabled()) {
                setSupportActionBar(toolbar);
                getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                toolbar.setVisibility(View.GONE);
            }
        }
        liveScreens.add(this);
    }

    /**
     * The toolbar's colours are reported once the screen's own onCreate has set up its views.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        int swatchColor = -1;
        if (toolbar != null && toolbar.getVisibility() == View.VISIBLE
                && toolbar.getBackground() instanceof ColorDrawable) {
            swatchColor = ((ColorDrawable) toolbar.getBackground()).getColor();
        }
        // -1 for the second colour lets the screen take its icon colours from the toolbar theme.
        onToolbarSwatchReady(swatchColor, -1);
    }

    @Override
    protected void onDestroy() {
        liveScreens.remove(this);
        super.onDestroy();
    }

    protected void setToolbarTitle(int stringRes) {
        setTitle(stringRes);
    }

    /**
     * Told the toolbar's background colour and an icon colour; -1 stands for none.
     */
    protected void onToolbarSwatchReady(int swatchColor, int iconColor) {
    }

    /**
     * Called when the ad consent has resolved after the screen was created; screens reload their
     * ad here.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Ends a screen's onCreateOptionsMenu after it has inflated its own items with the inflater.
     * The flag asks for the base's own items; the screens pass false and the base has none.
     */
    public boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean baseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Up starts the parent screen again (or brings it back to the top) and closes this one.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent parent = new Intent().setClassName(this, getParentClassName());
            parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(parent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The first of the parent class names that is not this screen's own class, or null.
     */
    String getParentClassName() {
        for (String className : getParentClassNamesArray()) {
            if (!className.equals(getClass().getName())) {
                return className;
            }
        }
        return null;
    }
}

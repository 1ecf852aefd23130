package com.bravenix.religiopick.mp3;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.widget.Toolbar;

/**
 * Base class of the app's screens: sets the content view, the toolbar as the action bar, and the
 * accent color of the controls once they exist. Subclasses fill in the hooks.
 */
public class AndromoActivity extends Activity {

    /** Tells whether ads may be shown under the given consent setting. */
    static class ConsentHelper {

        /** "none" means the app asks for no consent, so ads may be shown. */
        boolean canShowAds(Context context, String consentKey) {
            // Calling equals on the literal makes a null key give false, so ads stay off.
            return "none".equals(consentKey);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs after super.onCreate, so the window exists when a subclass sets its layout
        // here.
        initContentView();
    }

    /** Runs after the subclass's onCreate, so its controls exist. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The theme's primary color becomes the background, and -1 leaves the foreground to the
        // theme.
        applyAccentColor(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), -1);
    }

    protected void initContentView() {
    }

    protected String getPrefix() {
        return "";
    }

    protected boolean shouldShowAd() {
        return false;
    }

    public void loadAdBanner() {
    }

    protected String getActivityTitle() {
        return getTitle().toString();
    }

    public String[] getActivityClassNames() {
        return new String[]{getClass().getName()};
    }

    /** backgroundColor -1 keeps the background; foregroundColor -1 means the theme's. */
    protected void applyAccentColor(int backgroundColor, int foregroundColor) {
    }

    /** Sets the layout's toolbar as the action bar, with the given title. */
    protected void initToolbar(int titleResId) {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // A layout without a toolbar keeps the window's own action bar; the title is set either
        // way.
        if (toolbar != null) {
            setActionBar(toolbar);
        }
        setTitle(titleResId);
    }

    public boolean setupOptionsMenu(MenuInflater inflater, Menu menu) {
        return true;
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // The platform's retain call is routed to the custom hook, so subclasses override that
        // one.
        return onRetainCustomNonConfigurationInstance();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }
}

package com.jalnobex.zance;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. It sets the screen's layout and title, shows the action bar when the
 * screen asks for it, and offers the up button when a parent screen can be reached.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    /**
     * Tells whether a screen can navigate up to one of its parent screens.
     */
    static class ParentHelper
    {
        /**
         * True when one of the activity's parent class names, relative to the package, names
         * another activity class of the app.
         */
        boolean isReachable(AndromoActivity activity, String theme)
        {
            String prefix = activity.getPackageName() + ".";

            for (String name : activity.getParentClassNamesArray())
            {
                String className = prefix + name;

                if (!className.equals(activity.getClass().getName()))
                {
                    try
                    {
                        if (Activity.class.isAssignableFrom(Class.forName(className)))
                        {
                            return true;
                        }
                    }
                    catch (ClassNotFoundException e)
                    {
                        // Not a class of this app: not reachable.
                    }
                }
            }

            return false;
        }
    }

    protected abstract void setContentView();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /**
     * Called with the toolbar's swatch color (-1 for none) and its text color (-1 to read it from
     * the toolbar theme).
     */
    protected abstract void onToolbarSwatchReady(int swatchColor, int textColor);

    /**
     * Called when ads whose loading was put off may load. Screens that show ads refresh them
     * here; the base has nothing to load.
     */
    public void onDelayedAdLoad()
    {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView();

        if (getHandleCustomWindowColor() && (Build.VERSION.SDK_INT >= 21))
        {
            getWindow().setStatusBarColor(AndromoUtils.getAttrColor(this, R.attr.colorPrimaryDark));
        }

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null)
        {
            if (isToolbarEnabled())
            {
                actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            }
            else
            {
                actionBar.hide();
            }
        }
    }

    protected void setToolbarTitle(int resId)
    {
        setTitle(resId);
    }

    /**
     * The screen's own menu is already inflated into menu; addDefaults is for items every screen
     * shares, and there are none.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaults)
    {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            finish();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}

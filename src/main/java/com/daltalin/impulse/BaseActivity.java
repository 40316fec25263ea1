package com.daltalin.impulse;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Base for activities that show a custom title and optional subtitle view in the support action
 * bar.
 */
public abstract class BaseActivity extends ActionBarActivity {
   
    private TextView mTitle, mSubtitle;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no window background, only the content layout paints the screen.
        getWindow().setBackgroundDrawable(null);
        configureDefaultActionBarCustomView();
    }

    /**
     * Sets the title to be shown in the actionbar
     * 
     * @param titleId Resource Id for string to be used as the title
     */
    public void setActionBarTitle(int titleId) {
        setActionBarTitle(getResources().getString(titleId));
    }

    /**
     * Sets the title to be shown in the actionbar
     * 
     * @param title String to be used as the title
     */
    public void setActionBarTitle(String title) {
        // Setters may run before the custom view exists; inflating here keeps mTitle and mSubtitle
        // non-null below.
        if ((mTitle == null) || (mSubtitle == null)) {
            configureDefaultActionBarCustomView();
        }
        if (title != null) {
            // This code is needed here because to revert from a subtitle type,
            // we need to change the look
            if (mSubtitle.getVisibility() == View.GONE) {
                // The large appearance is used only while no subtitle is shown; a visible subtitle
                // keeps the smaller one set by setActionBarSubtitle.
                mTitle.setTextAppearance(this, R.style.DefaultTextAppearance24);
            }
            mTitle.setText(title);
        }
    }

    /**
     * Sets the secondary title to be shown in the actionbar
     * 
     * @param subtitle String to be used as the subtitle
     */
    public void setActionBarSubtitle(String subtitle) {
        if ((mTitle == null) || (mSubtitle == null)) {
            configureDefaultActionBarCustomView();
        }
        mTitle.setTextAppearance(this, R.style.DefaultTextAppearance1);
        mSubtitle.setVisibility(View.VISIBLE);
        mSubtitle.setText(subtitle);
    }

    /**
     * Hides the subtitle
     */
    public void removeActionBarSubtitle() {
        // Does not inflate the view, so calling this first leaves both fields null.
        if (mSubtitle != null) {
            mSubtitle.setVisibility(View.GONE);
        }
    }

    /**
     * Creates the set the new action bar layout to this activity
     */
    protected void configureDefaultActionBarCustomView() {

        // Inflate the View for the custom title bar
        View customActionBarView = LayoutInflater.from(this).inflate(
                // Custom View for the ActionBar
                R.layout.actionbar_default_custom_view,

                // Root that will be used as the parent for the inflated view
                // (getParent() == null)
                (ViewGroup) getWindow().getDecorView(),

                // Do not attach right now, it will be done once it is added to
                // the Root
                false);

        // Get the title and subtitle
        mTitle = (TextView) customActionBarView
                .findViewById(R.id.action_bar_title);
        // Each call inflates a new view and repoints both fields, so earlier text and visibility
        // are lost.
        mSubtitle = (TextView) customActionBarView
                .findViewById(R.id.action_bar_subtitle);
        
        // Without a support action bar the views are still inflated and the setters update them,
        // but nothing is displayed.
        if (getSupportActionBar() != null) {

            // Enable ActionBar custom mode
            getSupportActionBar().setDisplayShowCustomEnabled(true);

            // Set custom view to ActionBar to show
            getSupportActionBar().setCustomView(customActionBarView);

        }

    }

    /**
     * Sets title text style to change to style given
     * 
     * @param style references the specific R.style
     */
    public void setActionBarTitleStyle(int style) {
        if ((mTitle == null) || (mSubtitle == null)) {
            configureDefaultActionBarCustomView();
        }
        mTitle.setTextAppearance(this, style);
    }
}

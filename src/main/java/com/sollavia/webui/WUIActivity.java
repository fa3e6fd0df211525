/*
 * Hosts one content view at a time inside a container, swapping it for a loading spinner or an
 * error message, and maps home-button type, title and toolbar items onto the support action bar.
 * Each switch method first removes the current content view, so mContentView holds at most the one
 * view attached. Toolbar setters only store state and call invalidateOptionsMenu; the menu itself
 * is rebuilt in onPrepareOptionsMenu from mToolbarItems and mToolbarVisible. onCreate must run
 * first, because every switch method uses the views it looks up.
 */
package com.sollavia.webui;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class WUIActivity extends WUIBaseActivity
{
    private RelativeLayout mRlContainer;
    
    private View mContentView;
    
    private LinearLayout mLlMessage;
    private ImageView mIvIcon;
    private TextView mTvMessage;
    private TextView mBtMessageAction;
    
    private ProgressBar mPbLoading;
    
    private Handler mHandler;
    
    private ToolbarItem[] mToolbarItems;
    
    private boolean mToolbarVisible = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // The layout must be set before the lookups below, since findViewById searches it.
        setContentView(R.layout.wui_activity);
        
        mRlContainer = findViewById(R.id.rlContainer);
        
        mLlMessage = findViewById(R.id.llMessage);
        mIvIcon = findViewById(R.id.ivIcon);
        mTvMessage = findViewById(R.id.tvMessage);
        mBtMessageAction = findViewById(R.id.btMessageAction);
        
        mPbLoading = findViewById(R.id.pbLoading);
        
        mHandler = new Handler();
    }
    
    @Override
    public void setTransition(WUITransition transition)
    {
    }
    
    @Override
    public void setHomeButtonType(HomeButtonType type)
    {
        ActionBar actionBar = getSupportActionBar();
        // Without an action bar the call does nothing.
        if (actionBar == null)
            return;
        
        switch (type)
        {
            case BACK:
                actionBar.setHomeButtonEnabled(true);
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeAsUpIndicator(R.drawable.wui_ic_actionbar_back);
                break;
            case MENU:
                actionBar.setHomeButtonEnabled(true);
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeAsUpIndicator(R.drawable.wui_ic_actionbar_menu);
                break;
            // Any other type hides the home button entirely.
            default:
                actionBar.setHomeButtonEnabled(false);
                actionBar.setDisplayHomeAsUpEnabled(false);
                break;
        }
    }
    
    @Override
    public void setToolbarItems(ToolbarItem... items)
    {
        mToolbarItems = items;
        
        // This rebuilds the menu through onPrepareOptionsMenu, as setToolbarVisibility does.
        invalidateOptionsMenu();
    }
    
    @Override
    public void setToolbarVisibility(boolean visible)
    {
        mToolbarVisible = visible;
        invalidateOptionsMenu();
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The menu is cleared on every rebuild, so items are never added twice and hiding the
        // toolbar leaves it empty.
        menu.clear();
        
        // Items appear only when they are set and visibility is on, so either setter alone can
        // show or hide them.
        if (mToolbarItems == null || !mToolbarVisible)
            return true;
        
        for (final ToolbarItem toolbarItem : mToolbarItems)
        {
            MenuItem menuItem = menu.add(toolbarItem.text);
            // Kept in a final local so the listener built in this pass keeps this item's link.
            final String href = toolbarItem.href;
            menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
            {
                @Override
                public boolean onMenuItemClick(MenuItem item)
                {
                    followHref(item.getActionView(), href);
                    return true;
                }
            });
            menuItem.setIcon(getDrawable(toolbarItem.icon));
            // Every toolbar item is placed on the bar as an icon rather than in the overflow menu.
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Only the home button is handled here; toolbar items are handled by their own click
        // listeners, which return true.
        switch (item.getItemId())
        {
            case android.R.id.home:
                onHomeButtonClicked(item.getActionView());
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public void setTitle(WUITitle title)
    {
        // A null title or null text clears the title instead of passing null on.
        if (title == null || title.text == null)
            setTitle("");
        else
            setTitle(title.text);
    }
    
    @Override
    public void switchToLoading()
    {
        mPbLoading.setVisibility(View.VISIBLE);
        mLlMessage.setVisibility(View.GONE);
        
        if (mContentView != null)
        {
            mRlContainer.removeView(mContentView);
            mContentView = null;
        }
    }
    
    @Override
    public void switchToContent(View v)
    {
        mPbLoading.setVisibility(View.GONE);
        mLlMessage.setVisibility(View.GONE);
        
        if (mContentView != null)
        {
            mRlContainer.removeView(mContentView);
            mContentView = null;
        }
        
        // The new view fills the container.
        mContentView = v;
        mRlContainer.addView(mContentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
    
    @Override
    public void switchToError(int icon, String message, String helpText, Runnable helpAction, String buttonText, final Runnable buttonAction)
    {
        mPbLoading.setVisibility(View.GONE);
        mLlMessage.setVisibility(View.VISIBLE);
        
        if (mContentView != null)
        {
            mRlContainer.removeView(mContentView);
            mContentView = null;
        }
        
        mTvMessage.setText(message);
        mIvIcon.setImageResource(icon);
        mBtMessageAction.setText(buttonText);
        // The listener is replaced on each error, so the button runs only the latest buttonAction.
        mBtMessageAction.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                buttonAction.run();
            }
        });
    }
    
    @Override
    public void setNavigationBarColor(int color)
    {
    }
}

/*
 * Hosts the base web UI activity's pages inside an ActivityController layout, mapping the base
 * class callbacks for home button, toolbar, title, loading and content onto that controller.
 * Commands beginning with "c-" open native screens or the app store, and all other commands go to
 * the base class. Each page is wrapped in a LockableFrameLayout; when it is replaced, the old
 * wrapper is locked and animated out with the current transition before being removed, so for a
 * moment the outgoing and incoming pages share the container.
 */
package com.sollavia.sleep.activities;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sollavia.sleep.ActivityController;
import com.sollavia.sleep.MarketUtil;
import com.sollavia.sleep.R;
import com.sollavia.webui.WUIAction;
import com.sollavia.webui.WUIBaseActivity;
import com.sollavia.webui.WUITitle;
import com.sollavia.webui.WUITransition;
import com.sollavia.webui.util.LockableFrameLayout;

public class MyWUIActivity extends WUIBaseActivity
{
    private ActivityController mController;
    /**
     * Used to remove an outgoing page after its out animation has finished.
     */
    private Handler mHandler = new Handler();

    /**
     * Set by the base class and applied to the following page switches; null means pages are
     * swapped without animation.
     */
    private WUITransition mTransition;
    /**
     * Wrapper of the page now on screen; null while loading or before the first page.
     */
    private LockableFrameLayout mContentView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Anonymous subclass that forwards home-button clicks to the base activity's handler.
        mController = new ActivityController(this)
        {
            @Override
            protected void onHomeButtonClicked(View v)
            {
                MyWUIActivity.this.onHomeButtonClicked(v);
            }
        };

        setContentView(mController.getContentView());
    }

    @Override
    public void onCommand(View v, WUIAction action)
    {
        String url = action.url;
        String command;
        String param = null;

        // The URL is split at its first space into command and parameter, e.g. "c-showTutorial
        // stepByStep" gives "c-showTutorial" and "stepByStep"; with no space the parameter stays
        // null.
        int spaceIndex = url.indexOf(' ');
        if (spaceIndex != -1)
        {
            command = url.substring(0, spaceIndex);
            param = url.substring(spaceIndex+1);
        }
        else
            command = url;

        switch (command)
        {
            case "c-storage":
                startActivity(new Intent(this, StorageActivity.class));
                break;
            case "c-about":
                startActivity(new Intent(this, AboutActivity.class));
                break;

            case "c-sessionUrls":
                // This host is closed first, and the command parameter is passed on as the session
                // screen's URL list.
                finish();

                Intent sessionWUIIntent = new Intent(this, SessionWUIActivity.class);
                sessionWUIIntent.putExtra(INTENT_URLS,param);
                startActivity(sessionWUIIntent);
                break;
            case "c-showTutorial":
                Intent tutorialIntent = new Intent(this, TutorialActivity.class);
                // 1 = step by step mode, 0 = default mode
                tutorialIntent.putExtra(TutorialActivity.INTENT_TUTORIAL_MODE,param != null && param.equals("stepByStep") ? TutorialActivity.TUTORIAL_STEP_BY_STEP : TutorialActivity.TUTORIAL_FIRST_RUN);
                startActivity(tutorialIntent);
                break;
            case "c-updateApp":
                MarketUtil.launchMarket();
                break;

            default:
                // Commands not handled here fall through to the base class.
                super.onCommand(v, action);
        }
    }

    @Override
    public void setHomeButtonType(HomeButtonType type)
    {
        // Any type other than BACK or MENU maps to NONE.
        ActivityController.HomeButtonType newType = ActivityController.HomeButtonType.NONE;
        switch (type)
        {
            case BACK:
                newType = ActivityController.HomeButtonType.BACK;
                break;
            case MENU:
                newType = ActivityController.HomeButtonType.MENU;
                break;
        }

        mController.setHomeButtonType(newType);
    }

    @Override
    public void setToolbarVisibility(boolean visible)
    {
        mController.setToolbarVisibility(visible);
    }

    @Override
    public void setToolbarItems(ToolbarItem... toolbarItems)
    {
        // Null?
        if (toolbarItems == null)
        {
            // The cast passes null as the whole array, which clears the toolbar items.
            mController.setToolbarItems((ActivityController.ToolbarItem[]) null);
            return;
        }

        // Create controller toolbar items
        ActivityController.ToolbarItem[] controllerToolbarItems = new ActivityController.ToolbarItem[toolbarItems.length];
        for (int i = 0; i < controllerToolbarItems.length; i++)
        {
            // Copied into a final local so each item's click listener follows its own href.
            final String href = toolbarItems[i].href;

            controllerToolbarItems[i] =
                    new ActivityController.ToolbarItem(toolbarItems[i].text,
                            getDrawable(toolbarItems[i].icon),
                            new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    followHref(v, href);
                                }
                            });
        }

        // Set toolbar items
        mController.setToolbarItems(controllerToolbarItems);
    }

    @Override
    public void setTitle(WUITitle title)
    {
        // A missing title or title text gives an empty string; an image, when it resolves,
        // replaces the text in the toolbar, but the activity title still receives the text.
        String text = "";
        Drawable image = null;

        if (title != null)
        {
            if (title.text != null)
                text = title.text;

            image = getDrawable(title.image);
        }

        super.setTitle(text);

        if (image != null)
        {
            mController.setTitleDrawable(image);
        }
        else
        {
            mController.setTitleText(text);
        }
    }

    @Override
    public void setTransition(WUITransition transition)
    {
        mTransition = transition;
    }

    private void removeContentView()
    {
        if (mContentView == null)
            return;

        // The field is cleared before removal so a new page can take its place while the old one
        // is still animating out.
        final LockableFrameLayout vContentToDelete = mContentView;
        mContentView = null;

        if (mTransition == null)
        {
            // No transition, remove view directly
            mController.getContainer().removeView(vContentToDelete);
        }
        else
        {
            // Out transition
            vContentToDelete.setLocked(true);
            long duration = mTransition.startOutAnimation(vContentToDelete);
            mHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    mController.getContainer().removeView(vContentToDelete);
                }
            }, duration);
        }
    }

    @Override
    public void switchToLoading()
    {
        // Shows the spinner and takes the current page off screen, animated if a transition is
        // set.
        mController.showLoadingAnimation(true);

        removeContentView();
    }

    @Override
    public void switchToContent(View view)
    {
        mController.showLoadingAnimation(false);

        removeContentView();

        // Add new view
        mContentView = new LockableFrameLayout(this);
        // Both the wrapper and the page fill the container.
        mContentView.addView(view,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        mController.getContainer().addView(mContentView,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));

        // In transition?
        if (mTransition != null)
            mTransition.startInAnimation(mContentView);
    }

    @Override
    protected void switchToDocumentError()
    {
        // The document error page offers a secondary link that opens the app store and a main
        // button that reloads the page.
        switchToError(
                R.drawable.wui_ic_doc_error,
                getString(R.string.wui_msg_doc_error),
                getString(R.string.msg_refresh),
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        MarketUtil.launchMarket();
                    }
                },
                getString(R.string.wui_try_again),
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        refresh();
                    }
                });
    }

    @Override
    public void switchToError(int icon, String message, String action1Title, final Runnable action1, String actionButtonTitle, final Runnable actionButton)
    {
        // Error pages are built from the message layout and shown as ordinary content, so they
        // replace the current page with the same transition.
        View view = LayoutInflater.from(this).inflate(R.layout.activity_base_message, null);
        ((ImageView)view.findViewById(R.id.ivIcon)).setImageResource(icon);
        ((TextView)view.findViewById(R.id.tvMessage)).setText(message);

        TextView tvHelp = view.findViewById(R.id.tvHelp);
        // The secondary link appears only when both its title and its action are given; the main
        // button is always shown.
        if (action1Title == null || action1 == null)
        {
            tvHelp.setVisibility(View.GONE);
        }
        else
        {
            tvHelp.setVisibility(View.VISIBLE);
            tvHelp.setText(action1Title);
            tvHelp.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    action1.run();
                }
            });
        }

        TextView btAction = view.findViewById(R.id.btMessageAction);
        btAction.setText(actionButtonTitle);
        btAction.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                actionButton.run();
            }
        });

        switchToContent(view);
    }

    @Override
    public void setNavigationBarColor(int color)
    {
        // Applies the requested color to the window's navigation bar.
        getWindow().setNavigationBarColor(color);
    }
}

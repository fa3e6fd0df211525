/*
 * Bottom bar for a web UI stack with left, center and right links, whose six texts and hrefs come
 * from the JSON. onCreateRootView inflates the bar and makes each tap call followHref with the
 * matching href. The bar also reports a fixed 60 dp content margin and padding and a dark blue
 * navigation bar colour, which is resolved once in the constructor.
 */
package com.sollavia.sleep.cwebui;

import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sollavia.sleep.R;
import com.sollavia.webui.WUIBaseActivity;
import com.sollavia.webui.WUIStackBottom;
import com.sollavia.webui.WUIStackBottomFactory;

import org.json.JSONObject;

public class CWUIQuesttoStackBottom extends WUIStackBottom
{
    private final String mLeftText;
    private final String mLeftHref;
    private final String mCenterText;
    private final String mCenterHref;
    private final String mRightText;
    private final String mRightHref;
    private int mNavigationBarColor;

    public CWUIQuesttoStackBottom(WUIBaseActivity activity, JSONObject jsonObject) throws Exception
    {
        super(activity, jsonObject);

        // getString throws when a key is missing or null, so all six keys are required and the
        // constructor fails without them.
        mLeftText = jsonObject.getString("leftText");
        mLeftHref = jsonObject.getString("leftHref");
        mCenterText = jsonObject.getString("centerText");
        mCenterHref = jsonObject.getString("centerHref");
        mRightText = jsonObject.getString("rightText");
        mRightHref = jsonObject.getString("rightHref");

        mNavigationBarColor = ContextCompat.getColor(activity, R.color.qn_blue_dark);
    }

    @Override
    public int getContentMargin()
    {
        // 60 dp converted to pixels for the display density. At a density of 2.0 this gives 120
        // px, and the cast drops any fraction.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, mActivity.getResources().getDisplayMetrics());
    }

    @Override
    public int getContentPadding()
    {
        // The padding is the same 60 dp value as the margin.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, mActivity.getResources().getDisplayMetrics());
    }

    @Override
    public View onCreateRootView(ViewGroup parent)
    {
        View view = LayoutInflater.from(mActivity).inflate(R.layout.cwui_stack_bottom_questo, parent, false);

        TextView tvLeft = view.findViewById(R.id.tvLeft);
        tvLeft.setText(mLeftText);
        tvLeft.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mActivity.followHref(mLeftHref);
            }
        });

        TextView tvCenter = view.findViewById(R.id.tvCenter);
        tvCenter.setText(mCenterText);
        // The center tap listener goes on the container rather than on its text, so the whole
        // center area responds.
        RelativeLayout rlCenter = view.findViewById(R.id.rlCenter);
        rlCenter.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mActivity.followHref(mCenterHref);
            }
        });

        TextView tvRight = view.findViewById(R.id.tvRight);
        tvRight.setText(mRightText);
        tvRight.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mActivity.followHref(mRightHref);
            }
        });

        return view;
    }

    @Override
    public int getNavigationBarColor()
    {
        return mNavigationBarColor;
    }

    /**
     * Builds the bar from its JSON, and passes on any exception from a missing key.
     */
    public static class Factory implements WUIStackBottomFactory
    {
        @Override
        public WUIStackBottom newInstance(WUIBaseActivity activity, JSONObject jsonObject) throws Exception
        {
            return new CWUIQuesttoStackBottom(activity, jsonObject);
        }
    }
}

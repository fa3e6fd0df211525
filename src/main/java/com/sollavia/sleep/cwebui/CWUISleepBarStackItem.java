/*
 * Stack item that shows a sleep bar preview. The constructor reads the required "data" string, and
 * onCreateView inflates the item layout, hands that string to SleepBarView.setPreview and applies
 * the base class margins before returning the view.
 */
package com.sollavia.sleep.cwebui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sollavia.sleep.R;
import com.sollavia.sleep.views.SleepBarView;
import com.sollavia.webui.WUIStack;
import com.sollavia.webui.WUIStackItem;
import com.sollavia.webui.WUIStackItemFactory;

import org.json.JSONObject;

public class CWUISleepBarStackItem extends WUIStackItem
{
    private final String mData;

    public CWUISleepBarStackItem(WUIStack stack, JSONObject jsonObject) throws Exception
    {
        super(stack, jsonObject);

        // getString throws when the key is missing, so an item without "data" is never created.
        mData = jsonObject.getString("data");
    }

    @Override
    public View onCreateView(ViewGroup parent, Bundle savedInstanceState)
    {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.cwui_stack_item_sleep_bar, parent, false);
        SleepBarView sbSleepBar = view.findViewById(R.id.sbSleepBar);
        sbSleepBar.setPreview(mData);
        // Margins are applied to the inflated root, not to the sleep bar view inside it.
        applyMargins(view);
        return view;
    }

    public static class Factory implements WUIStackItemFactory
    {
        @Override
        public WUIStackItem newInstance(WUIStack stack, JSONObject jsonObject) throws Exception
        {
            return new CWUISleepBarStackItem(stack, jsonObject);
        }
    }
}

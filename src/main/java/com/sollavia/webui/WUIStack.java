/*
 * Owns the ordered items of one stack and builds each of them from JSON through the stack item
 * registry. View creation, state saving, form collection and destruction are passed to every item
 * in order. Saved state is grouped by item id, so items without an id neither save nor restore.
 */
package com.sollavia.webui;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class WUIStack {
    private final WUIBaseActivity mActivity;
    private final WUILayout mLayout;

    public final WUIStackItem[] items;

    public WUIStack(WUIBaseActivity activity, WUILayout layout, JSONArray jaItems) throws Exception {
        mActivity = activity;
        mLayout = layout;

        items = new WUIStackItem[jaItems.length()];
        for (int iItem = 0; iItem < items.length; iItem++) {
            JSONObject joItem = jaItems.getJSONObject(iItem);

            String type = joItem.getString("type");
            WUIStackItemFactory factory = WUIStackItem.getFactory(type);
            if (factory == null)
                throw new Exception("Unknown stack item: " + type);

            items[iItem] = factory.newInstance(this, joItem);
        }
    }

    public void createViews(ViewGroup outputView, Bundle savedStackState) {
        for (WUIStackItem item : items) {
            Bundle savedState = null;
            if (savedStackState != null && item.getId() != null)
                savedState = savedStackState.getBundle(item.getId());

            View itemView = item.createView(outputView, savedState);
            outputView.addView(itemView);
        }
        // Runs once all item views exist, so none-of-the-above state can be updated across the
        // whole stack.
        WUIAbstractCheckableStackItem.doForStackUpdateNoneOfTheAboveChecked(this);
    }

    public Bundle saveStackState() {
        Bundle bundle = new Bundle();
        for (WUIStackItem item : items) {
            if (item.getId() != null) {
                // Items that share an id reuse one bundle and write into it in turn.
                Bundle itemBundle = bundle.getBundle(item.getId());
                if (itemBundle == null) {
                    itemBundle = new Bundle();
                    bundle.putBundle(item.getId(), itemBundle);
                }

                item.saveItemState(itemBundle);
            }
        }
        return bundle;
    }

    public void getFormFields(Map<String, String> outMap) {
        // Because entries are collected into a separate map and merged at the end, a later item
        // overwrites an earlier one with the same key, and all of them overwrite keys already in
        // outMap.
        Map<String, String> m = new HashMap<>();
        for (WUIStackItem item : items) {
            item.getFormFields(m);
        }
        outMap.putAll(m);
    }

    public WUIBaseActivity getActivity() {
        return mActivity;
    }

    public WUILayout getLayout() {
        return mLayout;
    }

    public void onDestroy() {
        for (WUIStackItem item : items) {
            item.onDestroy();
        }
    }
}

/*
 * Builds a grid of tappable option tiles from JSON and tracks which ones are checked. The
 * constructor parses the items, and onCreateView lays them out row by row and binds each tile's
 * background and tap handler. Taps update the shared checked flags through the inherited uncheck
 * and none-of-the-above helpers. Those flags are the only state read by getCheckedCount,
 * getCurrentValue and the none-of-the-above hooks. The hooks and setChecked assume onCreateView
 * has already bound each item's container.
 */
package com.sollavia.webui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WUIOptionGridStackItem extends WUIAbstractCheckableStackItem {
    public static class Factory implements WUIStackItemFactory {
        @Override
        public WUIStackItem newInstance(WUIStack stack, JSONObject object) throws Exception {
            return new WUIOptionGridStackItem(stack, object);
        }
    }

    /**
     * One tile's data; checked is mutable, and flContainer is set by onCreateView so that
     * setChecked can repaint the tile.
     */
    public static class Item {
        public final String text;
        public final String icon;
        public final String value;
        public boolean checked;
        public final Behavior behavior;
        public FrameLayout flContainer;

        public Item(String text, String icon, String value, boolean checked, Behavior behavior) {
            this.text = text;
            this.icon = icon;
            this.value = value;
            this.checked = checked;
            this.behavior = behavior;
        }

        /**
         * Returns early on an equal value, so the tile is repainted only on a real change; it may
         * run only after onCreateView has bound flContainer.
         */
        public void setChecked(boolean checked) {
            if (this.checked == checked)
                return;

            this.checked = checked;

            flContainer.setBackgroundResource(checked ? R.drawable.wui_bg_option_item_checked : R.drawable.wui_bg_option_item_unchecked);
        }
    }

    public final int mCols;
    public final Item[] mItems;
    private LinearLayout mLlContainer;

    /**
     * Counts checked tiles but leaves out none-of-the-above tiles, so those never add to the
     * total.
     */
    @Override
    protected int getCheckedCount() {
        int count = 0;
        for (Item item : mItems) {
            if (item.behavior != Behavior.NONE_OF_THE_ABOVE && item.checked)
                count++;
        }
        return count;
    }

    /**
     * Touches only none-of-the-above tiles and leaves every other tile as it is.
     */
    @Override
    protected void setNoneOfTheAboveChecked(boolean checked) {
        for (Item item : mItems) {
            if (item.behavior == Behavior.NONE_OF_THE_ABOVE)
                item.setChecked(checked);
        }
    }

    /**
     * The complement of setNoneOfTheAboveChecked: it clears every tile except none-of-the-above
     * ones.
     */
    @Override
    protected void uncheckAll() {
        for (Item item : mItems) {
            if (item.behavior != Behavior.NONE_OF_THE_ABOVE)
                item.setChecked(false);
        }
    }

    /**
     * Joins the values of checked tiles in array order with semicolons, skipping checked tiles
     * that have no value. With values a, b and c where a and c are checked, the result is a;c, and
     * with nothing checked it is an empty string.
     */
    @Override
    protected String getCurrentValue() {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (Item item : mItems) {
            if (item.value != null && item.checked) {
                if (!first)
                    sb.append(";");

                sb.append(item.value);
                first = false;
            }
        }
        return sb.toString();
    }

    public WUIOptionGridStackItem(WUIStack stack, JSONObject object) throws Exception {
        super(stack, object);

        mCols = object.getInt("cols");

        JSONArray jaItems = object.getJSONArray("items");
        mItems = new Item[jaItems.length()];
        for (int i = 0; i < mItems.length; i++) {
            JSONObject joItem = jaItems.getJSONObject(i);
            // The value is optional and stays null when absent, which keeps the tile out of both
            // the submitted value and the saved-state restore; text and icon are required and
            // throw if missing.
            String value = joItem.optString("value", null);
            mItems[i] = new Item(joItem.getString("text"), joItem.getString("icon"), value, joItem.optBoolean("checked", false), Behavior.fromJSONValue(joItem.optString("behavior", null)));
        }
    }

    @Override
    public View onCreateView(ViewGroup container, Bundle savedInstanceState) {
        // Restored values override the JSON defaults only for tiles that carry a value; tiles
        // without one keep their current flag.
        List<String> savedValues = getSavedValues(savedInstanceState);
        if (savedValues != null) {
            for (Item item : mItems) {
                if (item.value != null)
                    item.checked = savedValues.contains(item.value);
            }
        }

        View v = LayoutInflater.from(getActivity()).inflate(R.layout.wui_stack_item_option_grid, container, false);

        mLlContainer = v.findViewById(R.id.llContainer);

        LinearLayout llRow = null;
        for (int i = 0; i < mItems.length; i++) {
            final Item itemData = mItems[i];

            // A new row starts at every multiple of mCols, so 5 items in 3 columns give a row of 3
            // and then a short row of 2.
            if (i % mCols == 0) {
                llRow = new LinearLayout(getActivity());
                llRow.setOrientation(LinearLayout.HORIZONTAL);
                llRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                mLlContainer.addView(llRow);
            }

            if (llRow == null)
                continue;

            View itemView = LayoutInflater.from(getActivity()).inflate(R.layout.wui_stack_item_option_grid_item, llRow, false);
            llRow.addView(itemView);

            final FrameLayout flItemContainer = itemView.findViewById(R.id.flContainer);
            // Stored on the item so that later setChecked calls can repaint this tile.
            itemData.flContainer = flItemContainer;

            flItemContainer.setBackgroundResource(itemData.checked ? R.drawable.wui_bg_option_item_checked : R.drawable.wui_bg_option_item_unchecked);

            TextView tvText = itemView.findViewById(R.id.tvText);
            tvText.setText(itemData.text);

            ImageView ivIcon = itemView.findViewById(R.id.ivIcon);
            ivIcon.setImageDrawable(getActivity().getDrawable(itemData.icon));

            RelativeLayout rlCheckbox = itemView.findViewById(R.id.rlCheckbox);
            rlCheckbox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (itemData.behavior) {
                        case NORMAL:
                            itemData.setChecked(!itemData.checked);
                            break;
                        case UNIQUE: {
                            // Read before the clear, because clearing can reset this tile; a tap
                            // on an already checked unique tile therefore leaves it unchecked.
                            boolean newValue = !itemData.checked;
                            doForAllUncheckAll();
                            if (newValue)
                                itemData.setChecked(true);
                            break;
                        }
                        // A radio tile is always checked after the clear, so tapping it again does
                        // not turn it off.
                        case RADIO: {
                            doForAllUncheckAll();
                            itemData.setChecked(true);
                            break;
                        }
                        // Only clears; this branch does not check the tile directly.
                        case NONE_OF_THE_ABOVE:
                            doForAllUncheckAll();
                            break;
                    }
                    // Runs after every branch, so the inherited none-of-the-above update sees the
                    // final flags.
                    doForAllUpdateNoneOfTheAboveChecked();
                }
            });
        }

        applyMargins(v);

        return v;
    }
}

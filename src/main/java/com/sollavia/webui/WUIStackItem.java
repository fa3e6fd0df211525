/*
 * Base for every stack item, holding the type registry, the owning stack, an optional id and four
 * margins in dp read from JSON. createView calls the subclass's onCreateView and keeps the result
 * for getView. Form fields, state saving and destruction do nothing by default. Subclasses call
 * applyMargins on their inflated root to turn the dp margins into pixels.
 */
package com.sollavia.webui;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public abstract class WUIStackItem {
    /**
     * Fourteen built-in types are registered before the config's extras are added.
     */
    private static final Map<String, WUIStackItemFactory> ITEMS = new HashMap<>();

    static {
        ITEMS.put("button", new WUIButtonStackItem.Factory());
        ITEMS.put("buttonBar", new WUIButtonBarStackItem.Factory());
        ITEMS.put("edit", new WUIEditStackItem.Factory());
        ITEMS.put("image", new WUIImageStackItem.Factory());
        ITEMS.put("line", new WUILineStackItem.Factory());
        ITEMS.put("optionGrid", new WUIOptionGridStackItem.Factory());
        ITEMS.put("text", new WUITextStackItem.Factory());
        ITEMS.put("triBox", new WUITriBoxStackItem.Factory());
        ITEMS.put("triText", new WUITriTextStackItem.Factory());
        ITEMS.put("checkRow", new WUICheckRowStackItem.Factory());
        ITEMS.put("checkbox", new WUICheckboxStackItem.Factory());
        ITEMS.put("horzHistogram", new WUIHorzHistogramStackItem.Factory());
        ITEMS.put("meter", new WUIMeterStackItem.Factory());
        ITEMS.put("clickBox", new WUIClickBoxStackItem.Factory());

        WUIConfig.get().putExtraStackItems(ITEMS);
    }

    public static WUIStackItemFactory getFactory(String type) {
        return ITEMS.get(type);
    }

    private final WUIStack mStack;
    private final String mId;
    private View mView;
    private final int mMarginLeft;
    private final int mMarginTop;
    private final int mMarginRight;
    private final int mMarginBottom;

    public String getId() {
        return mId;
    }

    public WUIStack getStack() {
        return mStack;
    }

    public WUIBaseActivity getActivity() {
        return mStack.getActivity();
    }

    public WUILayout getLayout() {
        return mStack.getLayout();
    }

    public WUIStackItem(WUIStack stack, JSONObject object) {
        mStack = stack;

        // Null when absent, which keeps the item out of saved stack state.
        mId = object.optString("id", null);
        mMarginLeft = object.optInt("marginLeft", 0);
        mMarginTop = object.optInt("marginTop", 0);
        mMarginRight = object.optInt("marginRight", 0);
        mMarginBottom = object.optInt("marginBottom", 0);
    }

    /**
     * Converts each dp margin with the display density and truncates the result to int, so 3 dp at
     * density 1.5 gives 4 px. Margins are set only when the view already has margin-capable layout
     * params, such as those from inflating against a parent without attaching; otherwise they are
     * ignored.
     */
    public void applyMargins(View view) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        DisplayMetrics dm = view.getContext().getResources().getDisplayMetrics();
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) lp).setMargins((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mMarginLeft, dm), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mMarginTop, dm), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mMarginRight, dm), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mMarginBottom, dm));
        }
    }

    public View createView(ViewGroup container, Bundle savedInstanceState) {
        // Kept so that getView can return it later; getView returns null until this has run.
        mView = onCreateView(container, savedInstanceState);

        return mView;
    }

    public View getView() {
        return mView;
    }

    public void getFormFields(Map<String, String> outMap) {
    }

    protected abstract View onCreateView(ViewGroup container, Bundle savedInstanceState);

    protected void onDestroy() {
    }

    public void saveItemState(Bundle bundle) {
    }
}

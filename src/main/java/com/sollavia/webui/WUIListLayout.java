/*
 * Shows a list whose rows come from the spec: a handler chosen by "handler.type" turns each entry
 * of "items" into an object, and the ListView adapter asks the same handler to create and bind row
 * views. Rows are positional arrays and "cols" names each position, so handlers read cells by
 * column name through ItemProvider. All row objects are built once in the constructor, and the
 * scroll position is saved to and restored from a Bundle.
 */
package com.sollavia.webui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WUIListLayout extends WUILayout
{
	private static final String SAVED_INDEX = "SavedIndex";
	private static final String SAVED_TOP = "SavedTop";

	private final WUIListHandler mListHandler;
	private final Object[] mItems;

	private ListView mLvItems;

	public int getItemCount()
	{
		return mItems.length;
	}

	public WUIListLayout(WUIBaseActivity activity, JSONObject wuiSpec) throws Exception
	{
		super(activity);

		JSONObject handlerSpec = wuiSpec.getJSONObject("handler");
		String handlerType = handlerSpec.getString("type");
		// Handler types come only from WUIConfig; an unregistered type makes construction fail
		// with an exception.
		WUIListHandlerFactory handlerFactory = WUIListHandler.getFactory(handlerType);
		if (handlerFactory != null) {
			mListHandler = handlerFactory.newInstance(this, handlerSpec);
		}
		else {
			throw new Exception("List handler not found: " + handlerType);
		}

		JSONArray colSpecs = wuiSpec.getJSONArray("cols");
		// Maps column name to position: cols ["name","age"] gives name→0 and age→1. A repeated
		// name keeps its later index.
		HashMap<String, Integer> cols = new HashMap<>();
		for (int i=0, num=colSpecs.length(); i<num; i++) {
			cols.put(colSpecs.getString(i), i);
		}

		JSONArray itemSpecs = wuiSpec.getJSONArray("items");
		ItemProvider itemProv = new ItemProvider(cols, itemSpecs);
		mItems = new Object[itemSpecs.length()];
		for (int i=0; i<mItems.length; i++) {
			// The provider is advanced before each getItemObject call, so call i sees row i.
			itemProv.next();
			mItems[i] = mListHandler.getItemObject(itemProv);
		}
	}

	@Override
	protected View onCreateRootView(Bundle savedInstanceState)
	{
		View v = LayoutInflater.from(getActivity())
			.inflate(R.layout.wui_layout_list, null, false);

		mLvItems = v.findViewById(R.id.lvItems);
		mLvItems.setAdapter(new MyAdapter());
		// Restores what saveLayoutState stored: the first visible row and its pixel offset.
		if(savedInstanceState != null)
		{
			mLvItems.setSelectionFromTop(savedInstanceState.getInt(SAVED_INDEX),
				savedInstanceState.getInt(SAVED_TOP));
		}

		return v;
	}

	@Override
	public Bundle saveLayoutState() {
		Bundle layoutState = new Bundle();
		// Needs mLvItems, so this is only valid after onCreateRootView. Row 12 scrolled 30 px up
		// saves index 12 and top -30, and restoring calls setSelectionFromTop(12, -30); with no
		// child view the top is 0.
		View v = mLvItems.getChildAt(0);
		int index = mLvItems.getFirstVisiblePosition();
		int top = (v == null) ? 0 : v.getTop();
		layoutState.putInt(SAVED_INDEX, index);
		layoutState.putInt(SAVED_TOP, top);
		return layoutState;
	}

	private class MyAdapter extends ArrayAdapter<Object>
	{
		public MyAdapter()
		{
			// Resource id 0 is never inflated because getView is overridden.
			super(getActivity(), 0, mItems);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View v = convertView;
			// A recycled view is reused when given, and binding runs on every call so its old
			// content is replaced.
			if(v == null)
				v = mListHandler.createView(parent);
			mListHandler.bindView(v, position, mItems[position]);
			return v;
		}
	}

	public static class Factory implements WUILayoutFactory
	{
		@Override
		public WUILayout newInstance(WUIBaseActivity activity, JSONObject wuiSpec,
			Map<String, String> actionFields) throws Exception
		{
			return new WUIListLayout(activity, wuiSpec);
		}
	}

	/**
	 * Helper class to provide access to the item data as the array is being constructed.
	 */
	public static class ItemProvider
	{
		private final Map<String, Integer> mCols;
		private final JSONArray mItemsSpec;

		private int mIndex;
		private JSONArray mItemSpec;

		public ItemProvider(Map<String, Integer> cols, JSONArray itemsSpec)
		{
			mIndex = 0;
			mCols = cols;
			mItemsSpec = itemsSpec;
		}

		/**
		 * Returns false at the end of the array or when the entry is not an array; in the latter
		 * case mIndex has still advanced.
		 */
		private boolean next()
		{
			if (mIndex == mItemsSpec.length()) {
				return false;
			}

			try {
				mItemSpec = mItemsSpec.getJSONArray(mIndex++);
				return true;
			}
			catch (JSONException e) {
				return false;
			}
		}

		private Object get(String col)
		{
			// An unknown column or a row too short for the column's index yields null: row ["Ann"]
			// with age at index 1 gives null, so callers fall back to their default.
			Integer index = mCols.get(col);
			if (index == null || index >= mItemSpec.length()) {
				return null;
			}

			Object o = null;
			try {
				o = mItemSpec.get(index);
			}
			catch (JSONException e) {
			}
			// A JSON null cell is reported as Java null, so it too falls back to the default.
			return JSONObject.NULL.equals(o) ? null : o;
		}

		public String getString(String col, String defVal)
		{
			Object o = get(col);
			// Any non-null cell is converted with toString, so the number 5 gives "5".
			return o != null ? o.toString() : defVal;
		}

		public int getInt(String col, int defVal)
		{
			Object o = get(col);
			if (o == null) {
				return defVal;
			}

			if (o instanceof Number) {
				return ((Number)o).intValue();
			}

			// Text is parsed as a double then truncated: "3.7" gives 3, "abc" gives defVal; Number
			// cells truncate the same way via intValue.
			try {
				return (int)Double.parseDouble(o.toString());
			}
			catch (NumberFormatException e) {
				return defVal;
			}
		}

		public double getDouble(String col, double defVal)
		{
			Object o = get(col);
			if (o == null) {
				return defVal;
			}

			if (o instanceof Number) {
				return ((Number)o).doubleValue();
			}

			try {
				return Double.parseDouble(o.toString());
			}
			catch (NumberFormatException e) {
				return defVal;
			}
		}
	}
}

/*
 * Base for screen layouts, plus a static registry mapping type names to layout factories. Built-in
 * types are registered in the static initializer, after which WUIConfig receives the map to add
 * its own; getFactory looks types up by name. Subclasses must supply the root view and may
 * override lifecycle and state hooks that default to no-ops or neutral values.
 */
package com.sollavia.webui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

public abstract class WUILayout
{
	private static final Map<String, WUILayoutFactory> LAYOUTS = new HashMap<>();
	static {
		// Register built-in layouts

		LAYOUTS.put("stack", new WUIStackLayout.Factory());
		LAYOUTS.put("list", new WUIListLayout.Factory());
		LAYOUTS.put("infoCard", new WUIInfoCardLayout.Factory());
		LAYOUTS.put("pickerCard", new WUIPickerCardLayout.Factory());
		LAYOUTS.put("timeCard", new WUITimeCardLayout.Factory());

		// Runs after the built-ins are put, so the config receives a map that already holds them.
		WUIConfig.get().putExtraLayouts(LAYOUTS);
	}

	public static WUILayoutFactory getFactory(String type)
	{
		// Returns null for any type that was never registered.
		return LAYOUTS.get(type);
	}

	private final WUIBaseActivity mActivity;
	private boolean mIsDestroyed;

	public WUILayout(WUIBaseActivity activity)
	{
		mActivity = activity;
	}

	public WUIBaseActivity getActivity()
	{
		return mActivity;
	}

	// Callbacks

	public int getNavigationBarColor()
	{
		return 0;
	}

	protected abstract View onCreateRootView(Bundle savedInstanceState);

	protected void onShow()
	{}

	protected void onHide()
	{}

	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{}

	/**
	 * Overrides must call super, or isDestroyed keeps returning false.
	 */
	protected void onDestroy()
	{
		mIsDestroyed = true;
	}

	/**
	 * Null means nothing to restore; WUIListLayout overrides this to return its scroll position.
	 */
	public Bundle saveLayoutState()
	{
		return null;
	}

	// Properties

	public boolean isDestroyed()
	{
		return mIsDestroyed;
	}

	protected boolean requestToolbarVisibility()
	{
		return true;
	}

	// Methods

	public void getFormFields(Map<String, String> fields)
	{}
}

/*
 * Base for handlers that turn list rows into objects and views for WUIListLayout. The factory map
 * starts empty and is filled only by WUIConfig, so every handler type comes from configuration.
 */
package com.sollavia.webui;

import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public abstract class WUIListHandler
{
	private static final Map<String, WUIListHandlerFactory> FACTORIES
		= new HashMap<String, WUIListHandlerFactory>();
	static {
		WUIConfig.get().putExtraListHandlers(FACTORIES);
	}

	public static WUIListHandlerFactory getFactory(String type)
	{
		return FACTORIES.get(type);
	}

	private final WUIListLayout mLayout;

	/**
	 * handlerSpec is not kept here; subclasses read what they need from it.
	 */
	public WUIListHandler(WUIListLayout layout, JSONObject handlerSpec)
	{
		mLayout = layout;
	}

	public WUIListLayout getLayout()
	{
		return mLayout;
	}

	public WUIBaseActivity getActivity()
	{
		return mLayout.getActivity();
	}

	/**
	 * Called once per row while the layout is constructed, with the provider already positioned on
	 * that row.
	 */
	public abstract Object getItemObject(WUIListLayout.ItemProvider item);

	public abstract View createView(ViewGroup parent);

	/**
	 * Called on every getView, for new and recycled views alike.
	 */
	public abstract void bindView(View v, int position, Object item);
}

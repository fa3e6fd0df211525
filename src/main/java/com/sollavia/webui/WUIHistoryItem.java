/*
 * Holds one navigation history entry: an immutable action together with its saved layout state,
 * back transition, title and history tag, and flattens it into an Android Parcel. Title and tag
 * are read and written under the item's own lock, while the other fields are plain public fields
 * with no locking. writeToParcel and CREATOR must handle the same five values in the same order.
 */
package com.sollavia.webui;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

class WUIHistoryItem implements Parcelable
{
	public final WUIUnmodifiableAction action;
	public Bundle savedLayoutState;
	public String backTransition;

	private WUITitle mTitle;
	private String mHistoryTag;

	/**
	 * A base action is first wrapped by WUIUnmodifiableAction.create, so the stored action is
	 * always the unmodifiable type.
	 */
	public WUIHistoryItem(WUIBaseAction action)
	{
		this.action = WUIUnmodifiableAction.create(action);
	}

	public WUIHistoryItem(WUIUnmodifiableAction action)
	{
		this.action = action;
	}

	public void setTitle(WUITitle title)
	{
		synchronized (this) {
			mTitle = title;
		}
	}

	public WUITitle getTitle()
	{
		synchronized (this) {
			return mTitle;
		}
	}

	public void setHistoryTag(String tag)
	{
		synchronized (this) {
			mHistoryTag = tag;
		}
	}

	public String getHistoryTag()
	{
		synchronized (this) {
			return mHistoryTag;
		}
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		// The order here must match createFromParcel exactly; action and title go through Java
		// serialization, so both must be Serializable.
		out.writeSerializable(action);
		out.writeBundle(savedLayoutState);
		out.writeString(backTransition);
		synchronized (this) {
			out.writeSerializable(mTitle);
			out.writeString(mHistoryTag);
		}
	}

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator<WUIHistoryItem>() {
		public WUIHistoryItem createFromParcel(Parcel in) {
			// The bundle is read with this package's class loader so that app-defined parcelable
			// values inside it can be resolved.
			ClassLoader loader = getClass().getClassLoader();
			WUIHistoryItem item = new WUIHistoryItem((WUIUnmodifiableAction)in.readSerializable());
			item.savedLayoutState = in.readBundle(loader);
			item.backTransition = in.readString();
			item.mTitle = (WUITitle)in.readSerializable();
			item.mHistoryTag = in.readString();
			return item;
		}

		public WUIHistoryItem[] newArray(int size) {
			return new WUIHistoryItem[size];
		}
	};
}

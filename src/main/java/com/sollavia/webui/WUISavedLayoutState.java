/*
 * Abstract Parcelable base for layout state that declares no members of its own.
 */
package com.sollavia.webui;

import android.os.Parcelable;

public abstract class WUISavedLayoutState implements Parcelable {
}

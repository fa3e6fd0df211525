/*
 * Serializable title made of text and an optional image name, built from JSON or from plain text.
 */
package com.sollavia.webui;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Serializable;

import org.json.JSONObject;

public class WUITitle implements Serializable {

    public final String text;
    public final String image;

    public WUITitle(@NonNull JSONObject json) {
        // A missing "text" gives an empty string, while a missing "image" gives null.
        this(json.optString("text"), json.optString("image", null));
    }

    public WUITitle(@NonNull String text) {
        this(text, null);
    }

    private WUITitle(@NonNull String text, @Nullable String image) {
        this.text = text;
        this.image = image;
    }

    @Nullable
    public static WUITitle fromText(@Nullable String text) {
        return text != null ? new WUITitle(text) : null;
    }
}

package com.sollavia.webui;

import java.io.File;
import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Read-only snapshot of an action. The url and copies of the field and file maps are taken when
 * it is created, so later changes to the source action do not show here.
 */
public final class WUIUnmodifiableAction implements WUIBaseAction,Serializable
{
    /**
     * Values of all fields when the action was taken.
     */
    public final Map<String,String> fields;
    /**
     * All file changes when the action was taken.
     */
    public final Map<String,File> files;
    /**
     * Url of the action.
     */
    public final String url;

    private WUIUnmodifiableAction(WUIBaseAction action)
    {
        this.fields = Collections.unmodifiableMap(new HashMap<>(action.getFields()));
        this.files = Collections.unmodifiableMap(new HashMap<>(action.getFiles()));
        this.url = action.getUrl();
    }

    /**
     * An action that is already unmodifiable is returned as it is.
     */
    public static WUIUnmodifiableAction create(WUIBaseAction action)
    {
        if (action instanceof WUIUnmodifiableAction) return (WUIUnmodifiableAction)action;
        return new WUIUnmodifiableAction(action);
    }

    @Override
    public String toString()
    {
        return "fields=" + fields + " files=" + files + " url=" + url;
    }

    @Override
    public String getUrl()
    {
        return url;
    }
    @Override
    public Map<String,String> getFields()
    {
        return fields;
    }
    @Override
    public Map<String,File> getFiles()
    {
        return files;
    }
}

package com.sollavia.webui;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * An action can be any button click.
 */
public class WUIAction implements WUIBaseAction,Serializable
{
    /**
     * Values of all fields when button is pressed.
     */
    public final HashMap<String,String> fields;
    /**
     * All file changes when button was pressed.
     */
    public final HashMap<String,File> files;
    /**
     * Url of the button.
     */
    public String url = "";

    /**
     * The maps are stored as given, and the public constructors always pass fresh empty ones. The
     * references are final, but their contents stay mutable.
     */
    private WUIAction(HashMap<String,String> fields, HashMap<String, File> files, String url)
    {
        this.fields = fields;
        this.files = files;
        this.url = url;
    }

    /**
     * Creates an empty action. 
     */
    public WUIAction()
    {
        this(new HashMap<String, String>(), new HashMap<String, File>(), "");
    }
    
    /**
     * Creates an action with an url. 
     * @param url URL of the action.
     */
    public WUIAction(String url)
    {
        this(new HashMap<String, String>(), new HashMap<String, File>(), url);
    }
    
    /**
     * Entry order in the maps' text follows HashMap iteration, which is unspecified.
     */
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

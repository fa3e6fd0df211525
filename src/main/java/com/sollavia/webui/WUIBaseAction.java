package com.sollavia.webui;

import java.io.File;
import java.util.Map;

/**
 * Represents an action, which is either a button click or a form submission.
 *
 */
public interface WUIBaseAction
{
    /**
     * @return Url of the action.
     */
    public String getUrl();
    /**
     * @return Values of all fields when the action handler is called.
     */
    public Map<String,String> getFields();
    /**
     * @return All file changes when the action handler is called.
     */
    public Map<String,File> getFiles();
}

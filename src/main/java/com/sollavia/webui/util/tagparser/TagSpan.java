/*
 * Holds one tag's range in text built by SpanTagParser, from startPos inclusive to endPos
 * exclusive, with its name and arguments; toString prints it like "[3 -> 7] b {}".
 */
package com.sollavia.webui.util.tagparser;

import java.util.Locale;
import java.util.Map;

public class TagSpan
{
    public final int startPos;
    public final int endPos;
    public final String name;
    public final Map<String, String> args;

    public TagSpan(int startPos, int endPos, String name, Map<String, String> args)
    {
        this.startPos = startPos;
        this.endPos = endPos;
        this.name = name;
        this.args = args;
    }

    @Override
    public String toString()
    {
        return String.format(Locale.US, "[%d -> %d] %s %s", startPos, endPos, name, args);
    }
}

package com.sollavia.webui.util.tagparser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/** <b><u>Simple span-only HTML parser</u></b>&nbsp;<br>
 * <p></p>
 * Unlike TagParser, this parser returns a text <b>without tags</b> and an array of asociated spans by each span in
 * the input HTML text<br>
 * <p></p>
 * Parser can be  specified by calling process(text) method. After parsing is completed the following methods
 * can be used to retreive results:
 * <ul>
 *     <li>getText() to retreive parsed text</li>
 *     <li>getTagSpans() to retreive spans of each tag in the parsed text</li>
 * </ul>
 */
public abstract class SpanTagParser extends TagParser
{
    public String getText()
    {
        return mText;
    }
    public List<TagSpan> getTagSpans()
    {
        return mTagSpans;
    }
    @Override
    public void process(String text)
    {
        // Fresh state on every call, so spans from an earlier input never leak into this one, and
        // tags left open there are dropped.
        mSbText = new StringBuilder();
        mTagStack = new LinkedList<>();
        mTagSpans = new ArrayList<>();

        super.process(text);
        mText = mSbText.toString();

        mSbText = null;
    }

    /**
     * The returned string is put into the text in place of the tag; null puts nothing.
     */
    protected abstract String onReplaceTag(String tagName, Map<String,String> arguments);

    protected abstract String onReplaceEntity(String entityName);

    @Override
    protected void	onText(String text)
    {
        mSbText.append(text);
    }

    @Override
    protected void onTag(String tagName, Map<String,String> arguments)
    {
        // The replacement is appended before any position is taken, so an opening tag's
        // replacement falls before its span and a closing tag's replacement falls inside it.
        String replacement = onReplaceTag(tagName, arguments);
        if (replacement != null)
            mSbText.append(replacement);

        // A null name comes from input such as "<>" or "<a=1>"; such a tag gets its replacement
        // but never a span.
        if (tagName == null)
            return;

        if (tagName.startsWith("/"))
        {
            // Closing tag: match the most recently opened tag with the same name
            String name = tagName.substring(1);
            // The stack head is the newest open tag, so "<b><i></i></b>" pairs the inner tag
            // first. A closing tag with no open match is ignored.
            for (Iterator<Tag> it = mTagStack.iterator(); it.hasNext(); ) {
                Tag t = it.next();
                if (t.name.equals(name))
                {
                    // Spans are listed in closing order. The end is an exclusive offset into
                    // getText(). Tags never closed yield no span.
                    mTagSpans.add(new TagSpan(t.startPos, mSbText.length(), t.name, t.args));
                    it.remove();
                    break;
                }
            }
        }
        else
            mTagStack.addFirst(new Tag(mSbText.length(), tagName, arguments));
    }

    @Override
    protected void	onEntity(String entity)
    {
        String replacement = onReplaceEntity(entity);
        if (replacement != null)
            mSbText.append(replacement);
    }


    private static class Tag
    {
        public final int startPos;
        public final String name;
        public final Map<String,String> args;

        public Tag(int startPos, String name, Map<String, String> args)
        {
            this.startPos = startPos;
            this.name = name;
            this.args = args;
        }
    }

    private StringBuilder mSbText;
    private LinkedList<Tag> mTagStack;
    private ArrayList<TagSpan> mTagSpans;
    private String mText;
}

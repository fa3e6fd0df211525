/*
 * Walks an HTML-like string one character at a time through a small state machine and reports what
 * it finds to three callbacks a subclass supplies: runs of plain text, tags with a name and
 * argument map, and entity names. All parsing state lives in locals of process, so nothing carries
 * over between calls, and callbacks fire in input order. Subclasses such as SpanTagParser build
 * their output purely from these callbacks, and may keep an argument map because each tag gets a
 * new one.
 */
package com.sollavia.webui.util.tagparser;

import java.util.HashMap;
import java.util.Map;

public abstract class TagParser
{

    /**
     * Receives a non-empty run of characters found between tags and entities; text on either side
     * of a tag arrives as separate calls, never merged.
     */
    protected abstract void	onText(String text);

    /**
     * The name is the first token after '<' with any '/' kept, so "</b>" gives "/b" and "<br/>"
     * gives "br/"; it is null for "<>" or when the first token takes a value. Valueless arguments
     * map to "", and a repeated key keeps its last value.
     */
    protected abstract void onTag(String tagName, Map<String,String> arguments);

    /**
     * Receives the text between '&' and ';' with neither delimiter, possibly empty.
     */
    protected abstract void	onEntity(String entity);

    // Splits the input into text, tags and entities, reporting each through the callbacks above
    public void process(String text)
    {
        // The builders are replaced rather than cleared, so a string or map already handed to a
        // callback is never changed afterwards.
        StringBuilder text_sb = new StringBuilder();
        Mode mode = Mode.TEXT;
        String tagName = null;
        Map<String, String> tagArguments = null;
        StringBuilder tag_part_sb = null;
        StringBuilder tag_value_sb = null;
        StringBuilder entity_sb = null;

        // A null input throws NullPointerException here, before any callback.
        for (char c : text.toCharArray())
        {
            switch (mode)
            {
                case TEXT:
                {
                    switch (c)
                    {
                        case '<':
                        {
                            // Pending text is flushed only when non-empty, so back-to-back tags or
                            // entities produce no empty onText calls.
                            if (text_sb.length() > 0)
                                onText(text_sb.toString());
                            text_sb = new StringBuilder();

                            // A new map per tag; the previous map may still be held by the
                            // subclass.
                            tagArguments = new HashMap<>();
                            mode = Mode.TAG_BEFORE_KEY;
                            tagName = null;

                            break;
                        }
                        case '&':
                        {
                            if (text_sb.length() > 0)
                                onText(text_sb.toString());
                            text_sb = new StringBuilder();

                            entity_sb = new StringBuilder();
                            mode = Mode.ENTITY;
                            break;
                        }
                        default:
                        {
                            text_sb.append(c);
                            break;
                        }
                    }
                    break;
                }
                case ENTITY:
                {
                    // Everything up to ';' is the entity name, '<' included. "&amp;" gives "amp"
                    // and "&;" gives an empty name. An '&' with no later ';' swallows the rest of
                    // the input.
                    if (c == ';')
                    {
                        onEntity(entity_sb.toString());
                        mode = Mode.TEXT;
                    }
                    else
                        entity_sb.append(c);
                    break;
                }
                case TAG_BEFORE_KEY:
                {
                    switch (c)
                    {
                        // Reached for "<>" or after a quoted or unquoted value followed by spaces;
                        // with nothing named yet, "<>" reports a null name.
                        case '>':
                        {
                            onTag(tagName, tagArguments);
                            mode = Mode.TEXT;
                            break;
                        }
                        case ' ':
                            break;
                        default:
                        {
                            tag_part_sb = new StringBuilder();
                            tag_part_sb.append(c);
                            mode = Mode.TAG_KEY;
                            break;
                        }
                    }
                    break;
                }
                case TAG_KEY:
                {
                    switch (c)
                    {
                        // A key followed by '=' is always stored as an argument, even the first
                        // token, so "<a=b>" reports a null name with {a=b}.
                        case '=':
                        {
                            mode = Mode.TAG_BEFORE_VALUE;
                            break;
                        }
                        case ' ':
                        {
                            mode = Mode.TAG_AFTER_KEY;
                            break;
                        }
                        case '>':
                        {
                            // The first bare token becomes the tag name; any later bare token
                            // becomes an argument with value "".
                            if (tagName == null)
                                tagName = tag_part_sb.toString();
                            else
                                tagArguments.put(tag_part_sb.toString(), "");
                            onTag(tagName, tagArguments);
                            mode = Mode.TEXT;
                            break;
                        }
                        default:
                        {
                            tag_part_sb.append(c);
                            break;
                        }
                    }
                    break;
                }
                case TAG_AFTER_KEY:
                {
                    switch (c)
                    {
                        case '=':
                        {
                            mode = Mode.TAG_BEFORE_VALUE;
                            break;
                        }
                        case ' ':
                        {
                            break;
                        }
                        case '>':
                        {
                            if (tagName == null)
                                tagName = tag_part_sb.toString();
                            else
                                tagArguments.put(tag_part_sb.toString(), "");
                            onTag(tagName, tagArguments);
                            mode = Mode.TEXT;
                            break;
                        }
                        default:
                        {
                            // A new token after spaces commits the pending one. For "<img src=x
                            // alt>": "img" is committed as the name when 's' arrives, "src" takes
                            // "x", and "alt" is stored as "" at '>'.
                            if (tagName == null)
                                tagName = tag_part_sb.toString();
                            else
                                tagArguments.put(tag_part_sb.toString(), "");

                            tag_part_sb = new StringBuilder();
                            tag_part_sb.append(c);
                            mode = Mode.TAG_KEY;
                            break;
                        }
                    }
                    break;
                }
                case TAG_BEFORE_VALUE:
                {
                    switch (c)
                    {
                        // Only double quotes open a quoted value; a single quote is taken as an
                        // ordinary value character.
                        case '"':
                        {
                            mode = Mode.TAG_VALUE_QUOTED;
                            tag_value_sb = new StringBuilder();
                            break;
                        }
                        case ' ':
                        {
                            break;
                        }
                        case '>':
                        {
                            // "<a b=>" stores b with value "".
                            tagArguments.put(tag_part_sb.toString(), "");
                            onTag(tagName, tagArguments);
                            mode = Mode.TEXT;
                            break;
                        }
                        default:
                        {
                            tag_value_sb = new StringBuilder();
                            tag_value_sb.append(c);
                            mode = Mode.TAG_VALUE;
                            break;
                        }
                    }
                    break;
                }
                case TAG_VALUE:
                {
                    switch (c)
                    {
                        // An unquoted value ends at the first space or '>', so it cannot contain
                        // either.
                        case ' ':
                        {
                            tagArguments.put(tag_part_sb.toString(), tag_value_sb.toString());
                            mode = Mode.TAG_BEFORE_KEY;
                            break;
                        }
                        case '>':
                        {
                            tagArguments.put(tag_part_sb.toString(), tag_value_sb.toString());
                            onTag(tagName, tagArguments);
                            mode = Mode.TEXT;
                            break;
                        }
                        default:
                        {
                            tag_value_sb.append(c);
                            break;
                        }
                    }
                    break;
                }
                case TAG_VALUE_QUOTED:
                {
                    // Inside quotes, '>' and spaces are kept. Only "&quot;" is decoded; other
                    // entities stay literal. No space is needed before the next key.
                    if (c == '"')
                    {
                        tagArguments.put(tag_part_sb.toString(), tag_value_sb.toString().replace("&quot;","\""));
                        mode = Mode.TAG_BEFORE_KEY;
                    }
                    else
                    {
                        tag_value_sb.append(c);
                    }
                    break;
                }
            }
        }
        // Only pending text survives the end of input; a tag left open at the end, or an entity
        // with no ';', is dropped without any callback.
        if (text_sb.length() > 0)
            onText(text_sb.toString());
    }

    /**
     * TEXT and ENTITY lie outside tags; the TAG_ states track position within one tag, and every
     * path out of a tag returns to TEXT at '>'.
     */
    private enum Mode
    {
        TEXT, ENTITY, TAG_BEFORE_KEY, TAG_KEY, TAG_AFTER_KEY, TAG_BEFORE_VALUE, TAG_VALUE_QUOTED, TAG_VALUE
    }

}

/*
 * Holds string key/value pairs and converts them to and from text of the form "key:value;key;…",
 * where a key with no value means "1". Typed getters read integers and booleans back, booleans as
 * "1"/"0", and return the fallback when an entry is missing or unparsable. The map is a HashMap,
 * so toString emits pairs in no fixed order.
 */
package com.sollavia.sleep;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class SimpleKeyVal
{
  private enum MergeMode { IN_KEY, IN_VALUE };

  HashMap<String, String> mValues = new HashMap<String, String>();

  public SimpleKeyVal()
  {
  }

  public SimpleKeyVal(String str)
  {
    this();
    mergeWith(str);
  }

  public Set<Map.Entry<String, String>> getValueSet()
  {
    return mValues.entrySet();
  }

  /**
   * Adds to existing entries and overwrites them, so "a:5;b;c:x" yields a="5", b="1" and c="x",
   * while an empty string returns at once.
   */
  public void mergeWith(String str)
  {
    if (str.isEmpty())
      return;

    MergeMode mode = MergeMode.IN_KEY;

    StringBuilder key = new StringBuilder();
    StringBuilder value = new StringBuilder();

    for (char c : str.toCharArray())
    {
      switch (mode)
      {
      case IN_KEY:
        // Only the first ':' of a pair switches mode, and later colons become part of the value,
        // so "k:a:b" gives k="a:b".
        if (c == ':')
          mode = MergeMode.IN_VALUE;
        else if (c == ';')
        {
          // An empty segment stores the empty key, so "a;;b" yields a, "" and b, all set to "1".
          putString(key.toString(), "1");
          key = new StringBuilder();
        }
        else
          key.append(c);
        break;
      case IN_VALUE:
        if (c == ';')
        {
          putString(key.toString(), value.toString());
          key = new StringBuilder();
          value = new StringBuilder();
          mode = MergeMode.IN_KEY;
        }
        else
          value.append(c);
        break;
      }
    }


    // Flushes the last pair, which has no trailing ';'; if the text ends with ';' the flush stores
    // the empty key with "1".
    switch (mode)
    {
    case IN_KEY:
      putString(key.toString(), "1");
      break;
    case IN_VALUE:
      putString(key.toString(), value.toString());
      break;
    }
  }

  public void clear()
  {
    mValues.clear();
  }

  public void putString(String key, String value)
  {
    mValues.put(key, value);
  }

  public void putInteger(String key, int value)
  {
    mValues.put(key, Integer.toString(value));
  }

  public String getString(String key, String fallback)
  {
    String value = mValues.get(key);
    return value != null ? value : fallback;
  }

  public boolean has(String key)
  {
    return mValues.containsKey(key);
  }

  public void remove(String key)
  {
    mValues.remove(key);
  }

  public void putBoolean(String key, boolean value)
  {
    mValues.put(key, value ? "1" : "0");
  }

  public boolean getBoolean(String key, boolean fallback)
  {
    String value_str = mValues.get(key);

    if (value_str != null)
    {
      // Only exactly "1" or "0" counts; any other text returns the fallback.
      if (value_str.equals("1"))
        return true;
      else if (value_str.equals("0"))
        return false;
    }

    return fallback;
  }

  public int getInteger(String key, int fallback)
  {
    String str = mValues.get(key);
    if (str != null)
    {
      try {
        return Integer.parseInt(str);
      }
      catch (NumberFormatException e) {
      }
    }

    return fallback;
  }

  public String toString()
  {
    return toString(false);
  }

  public String toString(boolean optimizeBooleans)
  {
    StringBuilder str_b = new StringBuilder();
    boolean first = true;

    for (Map.Entry<String, String> entry : mValues.entrySet())
    {
      // With optimizeBooleans, "0" entries are dropped and "1" entries are written as a bare key,
      // which mergeWith reads back as "1" while a dropped entry reads back as missing.
      if (optimizeBooleans && entry.getValue().equals("0"))
        continue;

      if (!first)
        str_b.append(";");

      str_b.append(entry.getKey());
      if (!optimizeBooleans || !entry.getValue().equals("1"))
      {
        str_b.append(":");
        str_b.append(entry.getValue());
      }

      first = false;
    }

    return str_b.toString();
  }
}

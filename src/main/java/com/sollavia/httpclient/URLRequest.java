/*
 * Builds an application/x-www-form-urlencoded string: each key and value is percent-encoded with
 * the given charset, and the pairs are joined with "&". For example, {a=1, b=x y} gives
 * "a=1&b=x+y", in the map's iteration order. A null map gives an empty string, and an unknown
 * charset name is rethrown unchecked.
 */
package com.sollavia.httpclient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public class URLRequest
{
   private URLRequest()
   {
   }

   public static String encode(Map<String, String> fields, final String encoding)
   {
      try
      {
         final StringBuilder str = new StringBuilder();
         if (fields != null)
         {
            boolean fst = true;
            for (Map.Entry<String, String> e : fields.entrySet())
            {
               if (!fst)
                  str.append("&");
               str.append(URLEncoder.encode(e.getKey(), encoding));
               str.append("=");
               str.append(URLEncoder.encode(e.getValue(), encoding));
               fst = false;
            }
         }
         return str.toString();
      }
      catch (final UnsupportedEncodingException e)
      {
         throw new RuntimeException(e);
      }
   }
}

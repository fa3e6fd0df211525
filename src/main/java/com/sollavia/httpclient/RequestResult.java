/*
 * Holds the outcome of one request: the status code, headers keyed in lower case and, when an
 * in-memory sink was requested, the buffered response body. PostRequest fills it through the
 * package-level setters and getOutputStream. getData turns the buffer into an array on its first
 * call and caches that array.
 */
package com.sollavia.httpclient;

import com.sollavia.httpclient.error.HttpClientException;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RequestResult
{
   private int code;
   private Map<String, List<String>> headers = new HashMap<String, List<String>>();

   void setCode(final int code)
   {
      this.code = code;
   }

   /**
    * Keys are lower-cased so that getHeader matches regardless of case; the null key is kept as
    * null. A later entry replaces an earlier one that lower-cases to the same key.
    */
   void putHeaders(final Map<String, List<String>> headers)
   {
      for (final Map.Entry<String, List<String>> e : headers.entrySet())
      {
         String key = e.getKey();
         if (key != null)
            key = key.toLowerCase();

         this.headers.put(key, e.getValue());
      }
   }

   /**
    * Values are joined with newlines, so ["a","b"] gives "a\nb"; a missing header gives an empty
    * string rather than null, which makes isContentType return false.
    */
   public String getHeader(final String key)
   {
      final List<String> values = headers.get(key.toLowerCase());
      if (values == null)
         return "";

      final StringBuilder str = new StringBuilder();
      int i = 0;
      for (final String v : values)
      {
         if (i++ != 0)
            str.append("\n");
         str.append(v);
      }
      return str.toString();
   }

   public boolean isContentType(final String contentType)
   {
      // Prefix match, so "text/html" matches a header of "text/html; charset=UTF-8".
      return getHeader("content-type").toLowerCase().startsWith(contentType.toLowerCase());
   }

   private ByteArrayOutputStream os;
   private byte[] data;

   /**
    * Each call starts a new buffer and clears the cached array, so getData never returns bytes
    * from an earlier buffer.
    */
   OutputStream getOutputStream()
   {
      os = new ByteArrayOutputStream();
      data = null;

      return os;
   }

   public int getCode()
   {
      return code;
   }

   /**
    * Only exactly 200 passes; other success codes such as 204 throw.
    */
   public RequestResult assertResponseCodeOk() throws HttpClientException
   {
      if (code != 200)
         throw new HttpClientException("Bad response code = " + code);

      return this;
   }

   public Map<String, List<String>> getHeaders()
   {
      return headers;
   }

   /**
    * Returns null when no in-memory sink was ever requested, as with toFile; after the first call,
    * bytes written later to the stream are not reflected.
    */
   public byte[] getData()
   {
      if (data == null)
      {
         if (os == null)
            return null;

         data = os.toByteArray();
      }
      return data;
   }
}

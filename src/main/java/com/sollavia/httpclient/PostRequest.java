/*
 * Sends form fields as a URL-encoded POST body and streams the response body into a sink chosen by
 * the caller. toByteArray and toFile each wrap internalRun in a RobustUtil, so a failed attempt
 * can be retried. internalRun encodes the fields, configures the connection and writes the body.
 * It then records the status code and headers into the result, copies the response stream into the
 * sink and finally disconnects.
 */
package com.sollavia.httpclient;

import com.sollavia.fileutils.StreamUtil;
import com.sollavia.httpclient.error.ConnectionException;
import com.sollavia.httpclient.error.HttpClientException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Map;

public class PostRequest
{
   private static void internalRun(final URL url, final RequestResult result, final OutputStream os, final Map<String, String> fields) throws HttpClientException
   {
      // The body is encoded once, before the connection is opened, so its exact byte length is
      // known for fixed-length streaming; null fields give an empty body of length 0.
      final byte[] postData = URLRequest.encode(fields, "UTF-8").getBytes(Charset.forName("UTF-8"));

      HttpURLConnection conn = null;
      try
      {
         try
         {
            conn = (HttpURLConnection) url.openConnection();

            // A 10 s read timeout and a 15 s connect timeout bound each attempt; a timeout
            // surfaces as an IOException in a later step and is wrapped in a ConnectionException
            // that RobustUtil may retry.
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "keep-alive");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Fixed-length mode declares a Content-Length of postData.length and streams without
            // buffering, so exactly that many bytes must be written.
            conn.setFixedLengthStreamingMode(postData.length);
            conn.setDoInput(true);
            conn.setDoOutput(true);
         }
         catch (final Exception e)
         {
            // Any setup failure, including a ClassCastException for a non-HTTP URL, becomes a
            // ConnectionException so the retry loop sees it as a client error.
            throw new ConnectionException("Error while initializing", e);
         }

         // getOutputStream opens the connection implicitly; closing the stream through
         // try-with-resources completes the request body before the response is read.
         try (final OutputStream requestBody = conn.getOutputStream())
         {
            requestBody.write(postData);
         }
         catch (final IOException e)
         {
            throw new ConnectionException("Error while writing", e);
         }

         try
         {
            // The connection is already open from getOutputStream, so connect is ignored here;
            // getResponseCode reads the status line.
            conn.connect();
            result.setCode(conn.getResponseCode());
         }
         catch (final IOException e)
         {
            e.printStackTrace();
            throw new ConnectionException("Error while connecting", e);
         }

         result.putHeaders(conn.getHeaderFields());

         InputStream is = null;
         try {
            try
            {
               // Error responses carry their body in the error stream
               is = conn.getErrorStream();
               if (is == null)
                  is = conn.getInputStream();

               // Copies in 16 KB chunks into whatever sink the caller chose, either the result's
               // in-memory buffer or a file.
               StreamUtil.copy(is, os, 16384);

            }
            catch (final IOException e)
            {
               throw new ConnectionException("Error while downloading " + e.toString() + " " + e.getMessage(), e);
            }
         }
         finally
         {
            // A failure while closing is ignored so that it does not replace the outcome of the
            // copy.
            if (is != null)
               try
               {
                  is.close();
               }
               catch (IOException e)
               {
               }

         }
      }
      finally
      {
         // The outer finally disconnects on every path once conn is assigned, including when a
         // step above throws.
         if (conn != null)
            conn.disconnect();
      }
   }

   public static RequestResult toByteArray(final URL url, final Map<String, String> fields) throws HttpClientException
   {
      return new RobustUtil<RequestResult>()
      {
         @Override
         protected RequestResult onRun() throws HttpClientException
         {
            // Each attempt builds a new RequestResult, so bytes and headers from a failed attempt
            // never leak into the returned one.
            final RequestResult result = new RequestResult();
            internalRun(url, result, result.getOutputStream(), fields);
            return result;
         }
      }.run();
   }

   public static RequestResult toFile(final URL url, final File outputFile, final Map<String, String> fields) throws HttpClientException
   {
      return new RobustUtil<RequestResult>()
      {
         @Override
         protected RequestResult onRun() throws HttpClientException
         {
            // The file is opened inside onRun, so each retry recreates and truncates it,
            // discarding bytes from a failed attempt; failing to open or close it becomes a
            // ConnectionException.
            try (final FileOutputStream fos = new FileOutputStream(outputFile))
            {
               final RequestResult result = new RequestResult();
               internalRun(url, result, fos, fields);
               return result;
            }
            catch (final IOException e)
            {
               throw new ConnectionException("Error creating file", e);
            }

         }
      }.run();
   }
}

/*
 * Logs a user in by posting username, password and an optional Firebase token to the login_v2
 * endpoint, and returns the home URL and session variables from the JSON reply. Non-JSON replies,
 * error responses, transport failures and other exceptions all end in a thrown RequestException,
 * so callers handle one exception type.
 */
package com.sollavia.sleep.requests;

import com.sollavia.httpclient.PostRequest;
import com.sollavia.httpclient.RequestResult;
import com.sollavia.httpclient.error.HttpClientException;
import com.sollavia.servercommon.RequestException;
import com.sollavia.sleep.MyApplication;

import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class LoginV2Request
{
    private LoginV2Request()
    {
        // No construction.
    }

    /**
     * Holds the login reply; sessionVars is a fresh map filled key by key from the reply's
     * sessionVars object.
     */
    public static class Result
    {
        public String homeUrl;
        public Map<String, String> sessionVars;
    }

    public static Result execute(String username, String password, String firebaseToken) throws RequestException
    {
        try
        {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("username", username);
            params.put("password", password);
            if (firebaseToken != null)
                params.put("firebaseToken", firebaseToken);
            RequestResult request = PostRequest.toByteArray(new URL(MyApplication.BASE_URL + "login_v2"), params);
            if (request.isContentType("application/json")) // Only accept JSON responses.
            {
                String str = new String(request.getData(), Charset.forName("UTF-8"));
                JSONObject json = new JSONObject(str);
                RequestException.assertResponseOk(json);
                Result result = new Result();
                // getString and getJSONObject throw if homeUrl or sessionVars is absent, and the
                // catch below turns that into a RequestException.
                result.homeUrl = json.getString("homeUrl");
                result.sessionVars = new HashMap<String, String>();
                JSONObject sessionVarsJson = json.getJSONObject("sessionVars");
                // Copies every key of sessionVars into the result map; an empty object yields an
                // empty map rather than null.
                for (Iterator<String> it = sessionVarsJson.keys(); it.hasNext(); )
                {
                    String key = it.next();
                    String value = sessionVarsJson.getString(key);
                    result.sessionVars.put(key, value);
                }
                return result;
            }
            else
                throw new RequestException(RequestErrors.ERROR_BAD_HTTP_RESPONSE).put(RequestErrors.KEY_CODE, request.getCode()).put(RequestErrors.KEY_CONTENT_TYPE, request.getHeader("content-type"));
        }
        catch (HttpClientException e)
        {
            throw new RequestException(RequestErrors.ERROR_CONNECTION_ERROR);
        }
        catch (Exception e)
        {
            throw RequestException.coerce(e, RequestException.getStackTraceRef());
        }
    }
}

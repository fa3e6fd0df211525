/*
 * Sends the user's current Firebase token to the firebase_update_token endpoint as a form POST,
 * authenticated by user id and login token. The reply must be JSON and pass
 * RequestException.assertResponseOk. Nothing is returned on success, and each failure path below
 * ends in a thrown RequestException.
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

import org.json.JSONObject;

public class FirebaseUpdateTokenRequest
{
    private FirebaseUpdateTokenRequest()
    {
        // No construction.
    }

    public static void execute(int userId, String loginToken, String firebaseToken) throws RequestException
    {
        try
        {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("_userId", Integer.toString(userId));
            params.put("_loginToken", loginToken);
            // A null Firebase token is left out of the form entirely rather than sent as an empty
            // value.
            if (firebaseToken != null)
                params.put("firebaseToken", firebaseToken);
            RequestResult request = PostRequest.toByteArray(new URL(MyApplication.BASE_URL + "firebase_update_token"), params);
            if (request.isContentType("application/json")) // Only accept JSON responses.
            {
                String str = new String(request.getData(), Charset.forName("UTF-8"));
                JSONObject json = new JSONObject(str);
                RequestException.assertResponseOk(json);

            }
            else
                throw new RequestException(RequestErrors.ERROR_BAD_HTTP_RESPONSE).put(RequestErrors.KEY_CODE, request.getCode()).put(RequestErrors.KEY_CONTENT_TYPE, request.getHeader("content-type"));
        }
        catch (HttpClientException e)
        {
            // Transport failures from the HTTP client map to connection_error, which RequestErrors
            // turns into its connection message.
            throw new RequestException(RequestErrors.ERROR_CONNECTION_ERROR);
        }
        catch (Exception e)
        {
            throw RequestException.coerce(e, RequestException.getStackTraceRef());
        }
    }
}

/*
 * Uploads snore sample recordings for an exam, identified by its exam key, to the migrate_snore
 * endpoint as a multipart POST. Each sample contributes an audio part and, when present, a preview
 * part, with field names built from the sample's time and duration. The JSON reply is only checked
 * with RequestException.assertResponseOk, and each failure path ends in a thrown RequestException.
 */
package com.sollavia.sleep.requests;

import com.sollavia.httpclient.MultipartField;
import com.sollavia.httpclient.MultipartFile;
import com.sollavia.httpclient.MultipartRequest;
import com.sollavia.httpclient.MultipartText;
import com.sollavia.httpclient.RequestResult;
import com.sollavia.httpclient.error.HttpClientException;
import com.sollavia.servercommon.RequestException;
import com.sollavia.sleep.MyApplication;

import java.io.File;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MigrateSnoreRequest
{
    /**
     * Describes one sample to upload: its audio file, an optional preview file, and its start time
     * and length in milliseconds.
     */
    public static class SnoreSampleFile
    {
        public final File audioFile;
        public final File previewFile; // Can be null.
        public final int timeMs;
        public final int durationMs;

        public SnoreSampleFile(File audioFile, File previewFile, int timeMs, int durationMs)
        {
            this.audioFile = audioFile;
            this.previewFile = previewFile;
            this.timeMs = timeMs;
            this.durationMs = durationMs;
        }
    }

    public static void execute(String examKey, List<SnoreSampleFile> snoreSampleFiles) throws RequestException {
        try {
            // Create the request params.
            ArrayList<MultipartField> fields = new ArrayList<MultipartField>();
            fields.add(new MultipartText("examKey", examKey));

            // Add the snore sample files.
            if (snoreSampleFiles != null) {
                // A null or empty list uploads only the exam key.
                for (SnoreSampleFile ssf : snoreSampleFiles) {
                    // Time and duration are encoded in the field name, e.g. a sample at 120000 ms
                    // lasting 3500 ms is sent as snoreSampleAudioFile_120000_3500; two samples
                    // with the same time and duration produce duplicate field names.
                    fields.add(new MultipartFile("snoreSampleAudioFile_" + ssf.timeMs + "_" + ssf.durationMs, ssf.audioFile, null));
                    if (ssf.previewFile != null)
                        fields.add(new MultipartFile("snoreSamplePreviewFile_" + ssf.timeMs + "_" + ssf.durationMs, ssf.previewFile, null));
                }
            }

            // Execute the request.
            MultipartField[] fieldsArray = new MultipartField[fields.size()];
            // MultipartRequest takes an array, so the list is copied into one sized exactly to its
            // contents.
            fields.toArray(fieldsArray);
            RequestResult request = MultipartRequest.toByteArray(new URL(MyApplication.BASE_URL + "migrate_snore"), fieldsArray);
            if (request.isContentType("application/json")) // Only accept JSON responses.
            {
                // Parse the response.
                String str = new String(request.getData(), Charset.forName("UTF-8"));
                JSONObject json = new JSONObject(str);
                RequestException.assertResponseOk(json);
            }
            else
                throw new RequestException(RequestErrors.ERROR_BAD_HTTP_RESPONSE).put(RequestErrors.KEY_CODE, request.getCode()).put(RequestErrors.KEY_CONTENT_TYPE, request.getHeader("content-type"));
        }
        catch (HttpClientException e) {
            throw new RequestException(RequestErrors.ERROR_CONNECTION_ERROR);
        }
        catch (Exception e)
        {
            throw RequestException.coerce(e, RequestException.getStackTraceRef());
        }
    }
}

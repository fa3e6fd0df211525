/*
 * Uploads one exam's recordings and metadata to the upload_exam_data endpoint as a single
 * multipart POST. The exam key, idempotency key and mode are always sent; each file and metadata
 * value is added only when non-null, so callers can send partial uploads. Snore samples use the
 * same field naming as MigrateSnoreRequest. The JSON reply is only checked by
 * RequestException.assertResponseOk, and each failure path, including a null mode, ends in a
 * thrown RequestException.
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
import com.sollavia.sleep.DateUtil;

import java.io.File;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class UploadExamDataRequest {
    /**
     * One snore sample: audio file, optional preview file, and start time and length in
     * milliseconds, which become part of the upload field names.
     */
    public static class SnoreSampleFile {
        public final File audioFile;
        public final File previewFile; // Can be null.
        public final int timeMs;
        public final int durationMs;

        public SnoreSampleFile(File audioFile, File previewFile, int timeMs, int durationMs) {
            this.audioFile = audioFile;
            this.previewFile = previewFile;
            this.timeMs = timeMs;
            this.durationMs = durationMs;
        }
    }

    /**
     * Upload mode sent as the mode field; param is the wire value and fromParam reverses it, e.g.
     * "started" gives STARTED, while an unknown or null string gives null.
     */
    public enum Mode {
        STARTED("started"),
        CANCELLED("cancelled");

        public final String param;

        Mode(String param) {
            this.param = param;
        }

        public static Mode fromParam(String param) {
            for (Mode mode : values())
                if (mode.param.equals(param))
                    return mode;
            return null;
        }
    }

    /**
     * Adds a text part holding value.toString() only when value is non-null, so absent metadata is
     * omitted rather than sent as the text null.
     */
    private static void putIfNonNull(List<MultipartField> params, String name, Object value)
    {
        if (value != null)
            params.add(new MultipartText(name, value.toString()));
    }

    public static void execute(String examKey, String idempotencyKey, Mode mode, File examFile, File examLogFile, File rawSnoreFile, List<SnoreSampleFile> snoreSampleFiles, Date startTime, Integer durationSecs, String timeZone, String sensorAddress, String sensorFwVersion, String sensorSerialNumber, String sensorDescription, String appVersion, String appUserAgent, String appModel, String gpsLat, String gpsLng, String gpsAccuracy, String patientConditionIds, String patientTreatments, Integer treatmentDurationSecs) throws RequestException {
        try {
            // Create the request params.
            ArrayList<MultipartField> params = new ArrayList<MultipartField>();
            params.add(new MultipartText("examKey", examKey));
            params.add(new MultipartText("idempotencyKey", idempotencyKey));
            // mode must be non-null: dereferencing it throws, and the catch below turns that into
            // a RequestException.
            params.add(new MultipartText("mode", mode.param));
            if (examFile != null)
                params.add(new MultipartFile("examFile", examFile, null));
            // The exam log is sent under examLogGzFile; the file is passed as given, with no
            // compression done here.
            if (examLogFile != null)
                params.add(new MultipartFile("examLogGzFile", examLogFile, null));
            if (rawSnoreFile != null)
                params.add(new MultipartFile("snoreFile", rawSnoreFile, null));
            if (snoreSampleFiles != null) {
                for (SnoreSampleFile ssf : snoreSampleFiles) {
                    params.add(new MultipartFile("snoreSampleAudioFile_" + ssf.timeMs + "_" + ssf.durationMs, ssf.audioFile, null));
                    if (ssf.previewFile != null)
                        params.add(new MultipartFile("snoreSamplePreviewFile_" + ssf.timeMs + "_" + ssf.durationMs, ssf.previewFile, null));
                }
            }
            // startTime is sent in Unix-timestamp form via DateUtil, and durationSecs as a plain
            // decimal integer.
            if (startTime != null)
                params.add(new MultipartText("startTime", Long.toString(DateUtil.toUnixTimestamp(startTime))));
            if (durationSecs != null)
                params.add(new MultipartText("durationSecs", Integer.toString(durationSecs.intValue())));
            putIfNonNull(params, "timeZone", timeZone);
            putIfNonNull(params, "sensorHwAddress", sensorAddress);
            putIfNonNull(params, "sensorFwVersion", sensorFwVersion);
            putIfNonNull(params, "sensorSerialNumber", sensorSerialNumber);
            // Parameter names and field names differ here and below, e.g. sensorDescription is
            // sent as sensorName and appModel as appModelName; the field name is what goes into
            // the request.
            putIfNonNull(params, "sensorName", sensorDescription);
            putIfNonNull(params, "appVersion", appVersion);
            putIfNonNull(params, "appUserAgent", appUserAgent);
            putIfNonNull(params, "appModelName", appModel);
            putIfNonNull(params, "latitude", gpsLat);
            putIfNonNull(params, "longitude", gpsLng);
            putIfNonNull(params, "locationAccuracy", gpsAccuracy);
            putIfNonNull(params, "patientConditions", patientConditionIds);
            putIfNonNull(params, "patientTreatments", patientTreatments);
            // The Integer is sent through its toString, e.g. 3600 becomes the text 3600.
            putIfNonNull(params, "treatmentDurationSecs", treatmentDurationSecs);
            // Execute the request.
            MultipartField[] fields = new MultipartField[params.size()];
            params.toArray(fields);
            RequestResult request = MultipartRequest.toByteArray(new URL(MyApplication.BASE_URL + "upload_exam_data"), fields);
            if (request.isContentType("application/json")) { // Only accept JSON responses.
                // Parse the response.
                String str = new String(request.getData(), Charset.forName("UTF-8"));
                JSONObject json = new JSONObject(str);
                RequestException.assertResponseOk(json);
            } else
                throw new RequestException(RequestErrors.ERROR_BAD_HTTP_RESPONSE).put(RequestErrors.KEY_CODE, request.getCode()).put(RequestErrors.KEY_CONTENT_TYPE, request.getHeader("content-type"));
        } catch (HttpClientException e) {
            // Transport failures become connection_error, which RequestErrors shows as the
            // connection message; other exceptions fall through to coerce.
            throw new RequestException(RequestErrors.ERROR_CONNECTION_ERROR);
        } catch (Exception e) {
            throw RequestException.coerce(e, RequestException.getStackTraceRef());
        }
    }
}

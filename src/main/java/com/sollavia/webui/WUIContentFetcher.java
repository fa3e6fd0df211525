/*
 * Downloads content for WUIBaseAction requests by POSTing to the configured base URL and keeps
 * each response as a file under the cache root. Next to each file it keeps a JSON metadata file
 * with the expiry, dependency versions, content type and client data. startFetch queues work on
 * one background HandlerThread, where fetch tries cache or server first and falls back to the
 * other; the HTTP request itself runs on a thread pool. Dependency versions from response headers
 * are kept in SharedPreferences, and a cached entry whose recorded versions differ from them is
 * treated as stale. Results and dependency notifications are delivered on the main thread.
 */
package com.sollavia.webui;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import com.sollavia.fileutils.FileUtil;
import com.sollavia.httpclient.MultipartField;
import com.sollavia.httpclient.MultipartFile;
import com.sollavia.httpclient.MultipartRequest;
import com.sollavia.httpclient.MultipartText;
import com.sollavia.httpclient.PostRequest;
import com.sollavia.httpclient.RequestResult;
import com.sollavia.stdresult.Result;
import com.sollavia.webui.util.Controller;
import com.sollavia.webui.util.FutureController;

import java.io.File;
import java.io.FilenameFilter;
import java.net.URL;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class WUIContentFetcher {

    private static final String TAG = "WUIContentFetcher";

    /**
     * wui-cacheinterval gives the cache lifetime in seconds; each wui-cachedepends value is one
     * dependency written as key-value.
     */
    private static final String HEADER_CACHE_INTERVAL = "wui-cacheinterval";
    private static final String HEADER_CACHE_DEPENDS = "wui-cachedepends";
    private static final String HEADER_CONTENT_TYPE = "content-type";

    /**
     * Cache files, metadata files and temporary downloads all start with this prefix, which is
     * what wipeCache matches on.
     */
    private static final String CACHE_PREFIX = "__";

    private final ExecutorService mExecutor = Executors.newCachedThreadPool(Executors.defaultThreadFactory());
    private final LinkedList<OnDependenciesUpdatedListener> mDependenciesUpdatedListeners = new LinkedList<>();
    /**
     * Maps each dependency key to the latest version seen from the server. It is initialised when
     * the singleton is built, so WUIConfig.set must already have been called.
     */
    private final SharedPreferences mDependencyState = WUIConfig.get().getApplicationContext().getSharedPreferences("dependencyState.prefs", 0);

    /**
     * Single background thread: fetches and wipes posted to mAsyncHandler run one after another in
     * the order they were posted.
     */
    private final HandlerThread mAsyncThread = new HandlerThread("WUIContentFetcherAsyncThread");
    private final Handler mAsyncHandler;
    private final Handler mUIHandler;

    /**
     * The holder class is loaded on the first call, so the instance and its threads are created
     * only then.
     */
    public static WUIContentFetcher getInstance() {
        return Holder.INSTANCE;
    }

    private WUIContentFetcher() {
        mAsyncThread.start();
        mAsyncHandler = new Handler(mAsyncThread.getLooper());
        mUIHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * serverException is non-null only when the server request failed and a valid cached copy was
     * served instead; dependencies holds the versions the content was recorded with.
     */
    public static class FetchResult {
        public final File file;
        public final String contentType;
        public final Map<String, String> dependencies;
        public final Exception serverException;

        public FetchResult(File file, String contentType, Map<String, String> dependencies, Exception serverException) {
            this.file = file;
            this.contentType = contentType;
            this.dependencies = dependencies;
            this.serverException = serverException;
        }
    }

    private static class FetchFromServerResult {

        public final File file;
        public final Map<String, List<String>> responseHeaders;

        public FetchFromServerResult(File file, Map<String, List<String>> responseHeaders) {
            this.file = file;
            this.responseHeaders = responseHeaders;
        }
    }

    public interface OnDependenciesUpdatedListener {
        void onDependenciesUpdated();
    }

    /**
     * Letters, digits, '-', '_' and '.' are kept, and any other character becomes its hex code in
     * parentheses, e.g. "/a?b" becomes "__(2f)a(3f)b". A URL prefix therefore encodes to a prefix
     * of the full encoded name, which wipeCache relies on.
     */
    private static String encodeFileName(String fileName) {
        StringBuilder sb = new StringBuilder(CACHE_PREFIX);
        for (char ch : fileName.toCharArray()) {
            if (!Character.isLetterOrDigit(ch) && '-' != ch && '_' != ch && '.' != ch) {
                sb.append("(");
                sb.append(Integer.toHexString(ch));
                sb.append(")");
            } else {
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    /**
     * Serves the cached copy only if both files exist, client validation passes, the expiry time
     * has not passed and each recorded dependency still equals the version in mDependencyState.
     * Any failure is thrown so that fetch can turn to the server.
     */
    private FetchResult fetchFromCache(File file, File cacheFile, Exception serverException) throws Exception {
        Log.d(TAG, "Trying to load cache file...");
        if (!cacheFile.exists())
            throw new Exception("No cache metadata");
        if (!file.exists())
            throw new Exception("No cache file");

        Log.d(TAG, "Loading cache metadata...");
        JSONObject metadata = new JSONObject(FileUtil.readFullyToString(cacheFile, Charset.forName("UTF-8")));

        if (!WUIConfig.get().validateCacheMetadata(metadata.optJSONObject("client")))
            throw new Exception("Client validation failed");

        // Epoch milliseconds, as written by updateCacheMetadata.
        long expireDate = metadata.getLong("expires");

        Date currentDate = new Date();
        if (currentDate.getTime() > expireDate)
            throw new Exception("Cache expired");

        JSONObject dependenciesObj = metadata.optJSONObject("dependencies");
        HashMap<String, String> dependencies = new HashMap<>();
        if (dependenciesObj != null) {
            Iterator<String> keys = dependenciesObj.keys();

            while (keys.hasNext()) {
                String key = keys.next();
                String value = dependenciesObj.getString(key);
                // A key with no stored version gives null, which does not equal the recorded
                // value, so the entry counts as outdated.
                String stored = mDependencyState.getString(key, null);
                if (!value.equals(stored))
                    throw new Exception("Outdated dependency: " + key);
                dependencies.put(key, value);
            }
        }

        Log.d(TAG, "Cache file seems valid");
        return new FetchResult(file, metadata.optString("contentType", null), dependencies, serverException);
    }

    /**
     * Downloads into a temporary file, records the dependency versions, then replaces the cached
     * file and its metadata with the new response.
     */
    private FetchResult fetchFromServer(final WUIBaseAction action, File file, File cacheFile, FutureController futureController) throws Exception {
        Log.d(TAG, "Fetching from server...");

        final URL url = new URL(WUIConfig.get().getBaseUrl() + action.getUrl());
        Log.d(TAG, "Fetch from " + url);

        final HashMap<String, String> fields = new HashMap<>();
        // Constant fields go in first, so an action field with the same name overrides one.
        WUIConfig.get().putConstantFields(fields);
        fields.putAll(action.getFields());

        // The request runs on mExecutor; FutureController.get receives the controller and the
        // future and returns the download result to this thread.
        FetchFromServerResult result = FutureController.get(futureController, mExecutor.submit(new Callable<FetchFromServerResult>() {
            @Override
            public FetchFromServerResult call() throws Exception {

                // Named like the cache files, so a wipe also removes one left by a failed or
                // cancelled fetch.
                File downloadedFile = new File(WUIConfig.get().getCacheRoot(), CACHE_PREFIX + UUID.randomUUID().toString() + ".tmp");
                RequestResult rr;

                if (action.getFiles().isEmpty()) {
                    rr = PostRequest.toFile(url, downloadedFile, fields);
                } else {
                    int idx = 0;
                    // One slot for each text field plus one for each file; idx fills them in that
                    // order.
                    MultipartField[] formFields = new MultipartField[fields.size() + action.getFiles().size()];

                    for (Map.Entry<String, String> entry : fields.entrySet())
                        formFields[idx++] = new MultipartText(entry.getKey(), entry.getValue());

                    for (Map.Entry<String, File> entry : action.getFiles().entrySet())
                        formFields[idx++] = new MultipartFile(entry.getKey(), entry.getValue(), null);

                    rr = MultipartRequest.toFile(url, downloadedFile, formFields);
                }

                return new FetchFromServerResult(downloadedFile, rr.getHeaders());
            }
        }));

        // Versions are stored here, before the response is cached, so fetchFromCache and
        // dependenciesSatisfied see them at once.
        final Map<String, String> dependencies = updateDependencyState(result.responseHeaders);
        // Open pages whose dependencies are now outdated reload; listeners run on the main thread.
        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                updateDependencies(dependencies);
            }
        });

        String type = null;
        List<String> contentTypes = result.responseHeaders.get(HEADER_CONTENT_TYPE);
        if (contentTypes != null && contentTypes.size() > 0)
            type = contentTypes.get(0);

        // The old copies are removed first; if writing the new metadata fails, the missing
        // metadata file makes the next cache read fail and go back to the server.
        cacheFile.delete();
        file.delete();

        try {
            updateCacheMetadata(cacheFile, result.responseHeaders);
        } catch (Exception ex) {
            // Ignore
        }

        // The downloaded temporary file takes the cached name, and that file is what the caller
        // receives.
        result.file.renameTo(file);

        return new FetchResult(file, type, dependencies, null);
    }

    /**
     * Writes metadata only when the server sends an interval and returns false otherwise, leaving
     * the response without a usable cache entry. A non-numeric interval throws
     * NumberFormatException, which fetchFromServer ignores.
     */
    private boolean updateCacheMetadata(File fileCache, Map<String, List<String>> headers) throws Exception {

        Log.d(TAG, "Updating cache metadata...");

        if (!headers.containsKey(HEADER_CACHE_INTERVAL)) {
            Log.d(TAG, "Cache not specified");
            return false;
        }

        final JSONObject metadata = new JSONObject();

        JSONObject clientMetadata = WUIConfig.get().writeCacheMetadata();
        if (clientMetadata != null)
            metadata.put("client", clientMetadata);

        String strInterval = headers.get(HEADER_CACHE_INTERVAL).get(0).trim();
        // The interval is in seconds: "3600" expires 3,600,000 ms after now. The 1000L keeps the
        // product in long arithmetic.
        final Date date = new Date(new Date().getTime() + (Integer.parseInt(strInterval) * 1000L));
        metadata.put("expires", Long.toString(date.getTime()));

        Log.d("WebUI", "Cache expires on " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(date));

        List<String> cacheDepends = headers.get(HEADER_CACHE_DEPENDS);

        if ((cacheDepends != null) && !cacheDepends.isEmpty()) {
            JSONObject dependencies = new JSONObject();
            metadata.put("dependencies", dependencies);

            for (String depend : cacheDepends) {
                // "user-42" is stored as user → 42; a value with no dash or with more than one
                // dash is skipped.
                String[] atoms = depend.split("-");
                if (atoms.length == 2)
                    dependencies.put(atoms[0].trim(), atoms[1].trim());
            }
        }

        List<String> contentTypes = headers.get(HEADER_CONTENT_TYPE);
        if (contentTypes != null && contentTypes.size() > 0)
            metadata.put("contentType", contentTypes.get(0));


        String strMetadata = metadata.toString();
        Log.d(TAG, "Cache metadata: " + strMetadata);

        FileUtil.writeFully(fileCache, strMetadata, Charset.forName("UTF-8"));

        return true;
    }

    /**
     * Stores each well-formed dependency from the headers and returns the same pairs; returns an
     * empty map when the header is absent.
     */
    private Map<String, String> updateDependencyState(Map<String, List<String>> headers) {

        HashMap<String, String> deps = new HashMap<>();

        List<String> depends = headers.get(HEADER_CACHE_DEPENDS);
        if ((depends == null) || depends.isEmpty())
            return deps;

        SharedPreferences.Editor editor = mDependencyState.edit();

        for (String depend : depends) {
            String[] atoms = depend.split("-");
            if (atoms.length == 2) {
                String key = atoms[0].trim();
                String value = atoms[1].trim();
                editor.putString(key, value);
                deps.put(key, value);
                Log.d(TAG, "Depends: " + key + " -> " + value);
            }
        }

        // apply updates the in-memory preferences at once and writes them to disk in the
        // background.
        editor.apply();
        return deps;
    }

    /**
     * Stores the given versions, then calls the listeners on the calling thread; fetchFromServer
     * invokes it on the main thread.
     */
    public void updateDependencies(Map<String, String> dependencies) {
        SharedPreferences.Editor sharedEditor = mDependencyState.edit();
        for (Map.Entry<String, String> entry : dependencies.entrySet()) {
            sharedEditor.putString(entry.getKey(), entry.getValue());
        }
        sharedEditor.apply();

        for (OnDependenciesUpdatedListener listener : mDependenciesUpdatedListeners)
            listener.onDependenciesUpdated();
    }

    public void addDependenciesUpdatedListener(OnDependenciesUpdatedListener listener) {
        mDependenciesUpdatedListeners.add(listener);
    }

    public void removeDependenciesUpdatedListener(OnDependenciesUpdatedListener listener) {
        mDependenciesUpdatedListeners.remove(listener);
    }

    /**
     * With a null prefix, every file starting with CACHE_PREFIX is removed, including leftover
     * temporary downloads. Otherwise only files whose name starts with the encoded prefix are
     * removed: prefix "/a" removes the entries for "/a" and "/ab/c" together with their .cache
     * files.
     */
    private void wipeCache(final String prefix) {

        final String filenamePrefix;
        if (prefix != null)
            filenamePrefix = encodeFileName(prefix);
        else
            filenamePrefix = CACHE_PREFIX;

        File[] files = WUIConfig.get().getCacheRoot().listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String fname) {
                return fname.startsWith(filenamePrefix);
            }
        });

        for (File file : files)
            file.delete();
    }

    /**
     * With noCache false the cache is tried first and the server on failure. With noCache true the
     * server is tried first, then the cached copy, which carries the server exception. If both
     * fail on that path, the server error is the one reported. Any failure is wrapped in
     * WUIContentFetcherException.
     */
    private FetchResult fetch(WUIBaseAction action, boolean noCache, FutureController futureController) throws WUIContentFetcherException {

        FetchResult result;
        try {
            final String fileName = encodeFileName(action.getUrl());
            File fileCache = new File(WUIConfig.get().getCacheRoot(), fileName + ".cache");
            File file = new File(WUIConfig.get().getCacheRoot(), fileName);

            Log.d(TAG, "Fetch actionStr=" + action + " noCache=" + noCache);
            Log.d(TAG, "Local file: " + fileName);

            if (!noCache) {
                try {
                    result = fetchFromCache(file, fileCache, null);
                } catch (Exception ex) {
                    Log.d(TAG, "Fetch from cache failed: " + ex);
                    // Cancellation is checked between the two attempts, before the fallback
                    // starts.
                    FutureController.assertNotCancelled(futureController);
                    try {
                        result = fetchFromServer(action, file, fileCache, futureController);
                    } catch (Exception ex2) {
                        Log.d(TAG, "Fetch from server failed: " + ex2);
                        throw ex2;
                    }
                }
            } else {
                try {
                    result = fetchFromServer(action, file, fileCache, futureController);
                } catch (Exception ex) {
                    Log.d(TAG, "Fetch from server failed: " + ex);
                    FutureController.assertNotCancelled(futureController);
                    try {
                        result = fetchFromCache(file, fileCache, ex);
                    } catch (Exception ex2) {
                        Log.d(TAG, "Fetch from cache failed: " + ex2);
                        throw ex;
                    }
                }
            }
        } catch (Exception ex) {
            throw new WUIContentFetcherException(ex);
        }

        return result;
    }

    /**
     * A null or empty map counts as satisfied; otherwise each version must equal the one stored in
     * mDependencyState.
     */
    public boolean dependenciesSatisfied(Map<String, String> dependencies) {
        Log.d(TAG, "Checking if dependencies are satisfied...");
        if (dependencies == null)
            return true;
        for (Map.Entry<String, String> entry : dependencies.entrySet()) {
            String stored = mDependencyState.getString(entry.getKey(), null);
            if (!entry.getValue().equals(stored)) {
                Log.d(TAG, "Dependency " + entry.getKey() + " is outdated");
                return false;
            }
        }
        Log.d(TAG, "All satisfied");
        return true;
    }

    /**
     * Runs the wipe on the async thread, behind any fetches already queued, then posts onDone to
     * the main thread.
     */
    public void startWipeCache(final String urlStart, final Runnable onDone) {
        mAsyncHandler.post(new Runnable() {
            @Override
            public void run() {
                wipeCache(urlStart);
                if (onDone != null)
                    mUIHandler.post(onDone);
            }
        });
    }

    public interface FetchListener<ResultType> {
        ResultType onWork(Result<FetchResult, Exception> result);
        void onPostWork(ResultType result);
    }

    /**
     * Passes the result through unchanged, so subclasses only implement onPostWork.
     */
    public static abstract class SimpleFetchListener implements FetchListener<Result<FetchResult, Exception>> {
        @Override
        public Result<FetchResult, Exception> onWork(Result<FetchResult, Exception> result) {
            return result;
        }
    }

    /**
     * onWork runs on the async thread and onPostWork on the main thread. Cancellation through the
     * returned controller is checked before fetching, before and after onWork, and again on the
     * main thread, so onPostWork is skipped once cancellation is seen.
     */
    public <ResultType> Controller startFetch(final WUIBaseAction action, final boolean noCache, final FetchListener<ResultType> listener) {

        final FutureController futureController = new FutureController();

        mAsyncHandler.post(new Runnable() {
            @Override
            public void run() {

                if (futureController.isCancelled())
                    return;

                Result<FetchResult, Exception> result;
                try {
                    result = new Result<>(WUIContentFetcher.getInstance().fetch(action, noCache, futureController), null);
                } catch (Exception ex) {
                    result = new Result<>(null, ex);
                }

                if (listener != null) {
                    if (futureController.isCancelled())
                        return;
                    final ResultType workResult = listener.onWork(result);
                    if (futureController.isCancelled())
                        return;
                    mUIHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (futureController.isCancelled())
                                return;
                            listener.onPostWork(workResult);
                        }
                    });
                }
            }
        });

        return futureController;
    }

    /**
     * Holder idiom: INSTANCE is built when Holder is first loaded, which the JVM does
     * thread-safely.
     */
    private static class Holder {
        public static final WUIContentFetcher INSTANCE = new WUIContentFetcher();
    }

}

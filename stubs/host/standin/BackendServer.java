// Stand-in for the project's backend (unreachable here): an HTTP server on 127.0.0.1 that keeps users and sessions in a state folder and answers login_v2, firebase_update_token and the WebUI pages (WuiPages).
package standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every request is a POST to baseUrl() + path; the path (below /api/sleep/) picks a handler from a
 * map, so later pages are added with route(). Handlers run one at a time on the server thread.
 */
public class BackendServer
{
    public interface Handler
    {
        JSONObject handle(Request req) throws Exception;
    }

    public class Request
    {
        public final String path;
        public final Map<String, String> fields = new HashMap<>();
        public final Map<String, byte[]> files = new HashMap<>();
        /** Headers sent with the answer (the WebUI cache headers). */
        public final Headers answerHeaders = new Headers();
        /** Bytes answered instead of the handler's JSON, typed by answerHeaders' Content-Type. */
        public byte[] answerBody;

        Request(String path)
        {
            this.path = path;
        }

        public String field(String name)
        {
            String v = fields.get(name);
            return v == null ? "" : v;
        }

        /** The user of the session named by the _userId and _loginToken fields, or null. */
        public JSONObject user()
        {
            JSONObject session = mSessions.optJSONObject(field("_loginToken"));
            if (session == null || !session.optString("userId").equals(field("_userId")))
                return null;
            return findUser("id", session.optString("userId"));
        }
    }

    private static final String PREFIX = "/api/sleep/";
    private static final File USERS_DATA = new File("stubs/data/users.json");

    private final HttpServer mServer;
    private final Map<String, Handler> mRoutes = new HashMap<>();
    private final Map<String, byte[]> mBinaries = new HashMap<>();
    private final File mUsersFile, mSessionsFile;
    private final JSONObject mUsers, mSessions;

    private BackendServer(File stateDir) throws Exception
    {
        stateDir.mkdirs();
        mUsersFile = new File(stateDir, "users.json");
        mSessionsFile = new File(stateDir, "sessions.json");
        if (!mUsersFile.exists())
            Files.copy(USERS_DATA.toPath(), mUsersFile.toPath());
        mUsers = read(mUsersFile);
        mSessions = mSessionsFile.exists() ? read(mSessionsFile) : new JSONObject();

        route("login_v2", this::login);
        route("firebase_update_token", this::firebaseUpdateToken);
        WuiPages.register(this);
        SensorPages.register(this);
        MigrateSnore.register(this, stateDir);
        KindPages.register(this);
        ExamPages.register(this, stateDir);
        ResultPages.register(this, stateDir);

        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext(PREFIX, this::serve);
        mServer.start();
    }

    public static BackendServer start(File stateDir) throws Exception
    {
        return new BackendServer(stateDir);
    }

    public String baseUrl()
    {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + PREFIX;
    }

    public void stop()
    {
        mServer.stop(0);
    }

    public void route(String path, Handler handler)
    {
        mRoutes.put(path, handler);
    }

    /** A path answered with these bytes as application/octet-stream (a firmware image). */
    public void binary(String path, byte[] body)
    {
        mBinaries.put(path, body);
        route(path, req -> null);
    }

    // --- API operations

    private JSONObject login(Request req) throws Exception
    {
        JSONObject user = findUser("cpf", digits(req.field("username")));
        if (user == null)
            return error("invalid_parameter", "username");
        if (req.field("password").isEmpty())
            return error("missing_parameter", "password");
        if (!req.field("password").equals(user.getString("password")))
            return error("invalid_parameter", "password");

        String token = UUID.randomUUID().toString();
        String userId = user.getString("id");
        mSessions.put(token, o("userId", userId, "firebaseToken", req.fields.get("firebaseToken")));
        save(mSessionsFile, mSessions);
        return o("result", "ok", "homeUrl", WuiPages.HOME, "sessionVars", o("_userId", userId, "_loginToken", token));
    }

    private JSONObject firebaseUpdateToken(Request req) throws Exception
    {
        if (req.user() == null)
            return o("result", "error", "error", "invalid_parameter", "parameter", "_loginToken", "info", "no_session");
        mSessions.getJSONObject(req.field("_loginToken")).put("firebaseToken", req.fields.get("firebaseToken"));
        save(mSessionsFile, mSessions);
        return o("result", "ok");
    }

    // --- State

    public JSONObject findUser(String key, String value)
    {
        JSONArray users = mUsers.optJSONArray("users");
        for (int i = 0; i < users.length(); i++)
            if (users.optJSONObject(i).optString(key).equals(value))
                return users.optJSONObject(i);
        return null;
    }

    /** Adds a user with the next id and saves the users file. */
    public JSONObject addUser(String cpf, String name, String password) throws Exception
    {
        JSONArray users = mUsers.getJSONArray("users");
        int id = 0;
        for (int i = 0; i < users.length(); i++)
            id = Math.max(id, users.getJSONObject(i).getInt("id"));
        JSONObject user = o("id", id + 1, "cpf", cpf, "name", name, "password", password);
        users.put(user);
        save(mUsersFile, mUsers);
        return user;
    }

    private static JSONObject read(File f) throws Exception
    {
        return new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
    }

    private static void save(File f, JSONObject json) throws Exception
    {
        Files.write(f.toPath(), json.toString(2).getBytes(StandardCharsets.UTF_8));
    }

    public static String digits(String s)
    {
        return s.replaceAll("\\D+", "");
    }

    public static JSONObject error(String error, String parameter)
    {
        return o("result", "error", "error", error, "parameter", parameter);
    }

    /** A JSON object from key, value pairs (a null value leaves the key out). */
    public static JSONObject o(Object... kv)
    {
        try
        {
            JSONObject json = new JSONObject();
            for (int i = 0; i < kv.length; i += 2)
                json.put((String) kv[i], kv[i + 1]);
            return json;
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    public static JSONArray a(Object... items)
    {
        JSONArray json = new JSONArray();
        for (Object item : items)
            json.put(item);
        return json;
    }

    // --- HTTP

    private void serve(HttpExchange ex) throws IOException
    {
        Request req = new Request(ex.getRequestURI().getPath().substring(PREFIX.length()));
        int code = 200;
        JSONObject answer;
        try
        {
            parseForm(ex.getRequestURI().getRawQuery(), req.fields);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded"))
                parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), req.fields);
            else if (type != null && type.startsWith("multipart/form-data"))
                MigrateSnore.parse(type, ex.getRequestBody().readAllBytes(), req.fields, req.files);
            Handler handler = mRoutes.get(req.path);
            if (handler == null)
            {
                code = 404;
                answer = o("result", "error", "error", "not_found", "info", req.path);
            }
            else
                answer = handler.handle(req);
        }
        catch (Exception e)
        {
            code = 500;
            answer = o("result", "error", "error", "internal_error", "info", e.toString());
        }

        if (answer == null && req.answerBody == null && !mBinaries.containsKey(req.path))
        {
            // No answer: the connection is closed, as when the server is down
            ex.close();
            return;
        }
        ex.getResponseHeaders().putAll(req.answerHeaders);
        byte[] body = req.answerBody != null ? req.answerBody : mBinaries.containsKey(req.path) ? mBinaries.get(req.path) : answer.toString().getBytes(StandardCharsets.UTF_8);
        if (!req.answerHeaders.containsKey("Content-Type"))
            ex.getResponseHeaders().set("Content-Type", mBinaries.containsKey(req.path) ? "application/octet-stream" : "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody())
        {
            os.write(body);
        }
    }

    private static void parseForm(String form, Map<String, String> dst)
    {
        if (form == null || form.isEmpty())
            return;
        for (String pair : form.split("&"))
        {
            int i = pair.indexOf('=');
            String key = i < 0 ? pair : pair.substring(0, i);
            dst.put(URLDecoder.decode(key, StandardCharsets.UTF_8), i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
    }
}

// Stand-in for the project's backend WebUI pages (unreachable here): builds, per request and from the stand-in's users and sessions, the page JSON for login help, password recovery, sign-up and the session home.
package standin;

import static standin.BackendServer.a;
import static standin.BackendServer.digits;
import static standin.BackendServer.o;

import com.sollavia.sleep.CPFUtil;

import org.json.JSONObject;

/**
 * Pages as WUIBaseActivity reads them: "title", "layout" (here a stack of items), and for pages
 * that end a flow, "hiddenFormFields" handed back to the caller by "[cmd]finish" or back.
 */
class WuiPages
{
    static final String HOME = "wui/home";

    static void register(final BackendServer server)
    {
        server.route("wui/help/login", req -> page("Help",
                text("How to sign in", "block_title"),
                text("Type your CPF and tap sign in. If the CPF has an account, the app asks for its password; if not, it opens the sign-up.", null),
                text("Forgot the password? Use the recover password link on the sign-in screen.", null)));

        server.route("wui/recover_pwd", req -> recoverForm(req.field("username"), null));
        server.route("wui/recover_pwd/send", req -> {
            JSONObject user = server.findUser("cpf", digits(req.field("username")));
            if (user == null)
                return recoverForm(req.field("username"), "This CPF has no account.");
            return done("Recover password", "New password request received for " + esc(user.getString("name")) + ".", user.getString("cpf"));
        });

        server.route("wui/signup", req -> signupForm(req, null));
        server.route("wui/signup/submit", req -> {
            String cpf = digits(req.field("username"));
            String name = req.field("name").trim();
            try
            {
                CPFUtil.validateCPF(cpf);
            }
            catch (CPFUtil.InvalidCPFException e)
            {
                return signupForm(req, "Invalid CPF.");
            }
            if (server.findUser("cpf", cpf) != null)
                return signupForm(req, "This CPF already has an account.");
            if (name.isEmpty() || req.field("password").isEmpty())
                return signupForm(req, "Fill in the name and the password.");
            server.addUser(cpf, name, req.field("password"));
            return done("Sign up", "Welcome, " + esc(name) + ". Sign in with your CPF and the new password.", cpf);
        });

        server.route(HOME, req -> {
            JSONObject user = req.user();
            if (user == null)
                return o("title", o("text", "Session closed"), "layout", o("type", "infoCard",
                        "text", "Your session was closed. Please sign in again.", "continueHref", "[cmd]c-sessionClose"));
            return page("Home",
                    text("Hello, <b>" + esc(user.getString("name")) + "</b>", "block_title"),
                    text("CPF " + CPFUtil.formatCPF(user.getString("cpf")), null),
                    button("Start an exam", ExamPages.EXAM),
                    button("Results", ResultPages.RESULTS),
                    button("Sensor", SensorPages.VIEW),
                    button("Sensor upgrade", SensorPages.UPGRADE),
                    button("WebUI kinds", KindPages.INDEX),
                    button("Close session", "[cmd]c-sessionClosePrompt"));
        });
    }

    private static JSONObject recoverForm(String username, String error)
    {
        return page("Recover password",
                text("Type the CPF of the account.", null),
                edit("username", "cpf", username, "CPF"),
                error == null ? null : text(error, "field_error"),
                button("Send", "wui/recover_pwd/send"));
    }

    private static JSONObject signupForm(BackendServer.Request req, String error)
    {
        return page("Sign up",
                text("Create your account.", null),
                edit("username", "cpf", req.field("username"), "CPF"),
                edit("name", "name", req.fields.get("name"), "Full name"),
                edit("password", "password", null, "Password"),
                error == null ? null : text(error, "field_error"),
                button("Create account", "wui/signup/submit"));
    }

    /** The end of a flow: back or the button hands "username" to the screen that opened it. */
    private static JSONObject done(String title, String message, String cpf) throws Exception
    {
        return page(title, text(message, null), button("Go to sign in", "[cmd]finish"))
                .put("hiddenFormFields", o("username", cpf)).put("finishOnBack", true);
    }

    /** A stack page; null items are left out. */
    static JSONObject page(String title, JSONObject... items)
    {
        JSONObject[] kept = java.util.Arrays.stream(items).filter(i -> i != null).toArray(JSONObject[]::new);
        return o("title", o("text", title), "layout", o("type", "stack", "items", a((Object[]) kept)));
    }

    static JSONObject text(String text, String style)
    {
        return o("type", "text", "text", text, "style", style);
    }

    static JSONObject button(String text, String href)
    {
        return o("type", "button", "text", text, "href", href, "marginTop", 16);
    }

    static JSONObject edit(String id, String inputType, String value, String placeholder)
    {
        return o("type", "edit", "id", id, "inputType", inputType, "value", value, "placeholder", placeholder);
    }

    /** Text items read markup, so names are escaped. */
    static String esc(String s)
    {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}

// Stand-in for the project's backend WebUI pages (unreachable here): pages reached from the session home that hold every layout, stack item, bottom, special value, transition, href modifier and command the app's WebUI reads; they store a form's fields and show them back, serve a cacheable page with a dependency, a PNG made in code and a broken document.
package standin;

import static standin.BackendServer.a;
import static standin.BackendServer.o;
import static standin.WuiPages.button;
import static standin.WuiPages.edit;
import static standin.WuiPages.esc;
import static standin.WuiPages.page;
import static standin.WuiPages.text;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

import org.json.JSONObject;

/**
 * The pages live under wui/kinds. "posted" keeps the fields of the last form sent to it and shows
 * them; "cache" is cacheable and depends on "kinds-N", where N counts the taps on its "Add one"
 * (its answer and the image tell the app the current N too, so a cached page is known to be
 * outdated).
 */
public class KindPages
{
    static final String INDEX = "wui/kinds";
    private static final String P = INDEX + "/", POSTED = P + "posted", PNG = P + "image.png";

    /** While set, the pages get no answer: the connection closes, as when the server is down. */
    public static volatile boolean offline;

    private final Map<String, String> mPosted = new TreeMap<>();
    private int mCounter, mCacheBuilds;

    static void register(BackendServer server) throws IOException
    {
        KindPages k = new KindPages();
        route(server, INDEX, req -> bottom(page("WebUI kinds",
                text("Each page below shows some of the kinds the WebUI reads.", null),
                button("Stack items", P + "items"),
                o("type", "buttonBar", "marginTop", 16, "items", a(o("text", "List", "href", P + "list"), o("text", "Info card", "href", P + "info"),
                        o("text", "Picker card", "href", P + "picker"), o("text", "Time card", "href", P + "time"))),
                button("Values and links", P + "values").put("formFields", o("origin", "index")),
                button("Commands", P + "commands"),
                button("History", P + "steps/1"),
                button("Cache", P + "cache"),
                button("Broken page", P + "garbage")),
                o("type", "c-questto", "leftText", "Help", "leftHref", P + "help", "centerText", "Start", "centerHref", P + "steps/1",
                        "rightText", "Exams", "rightHref", P + "list")));
        route(server, P + "help", req -> page("Help", text("A plain page to come back from.", null)));
        route(server, POSTED, k::posted);
        route(server, P + "items", req -> bottom(page("Stack items",
                text("Text with <b>bold</b>, <i>italic</i>, <lk>light</lk> and <a href=\"" + P + "help\">a link</a>.", null),
                o("type", "image", "src", PNG, "width", 64, "height", 32),
                o("type", "line"),
                o("type", "triBox", "title1", "SpO2", "value1", "95%", "title2", "HR", "value2", "62 bpm", "value3", "7 h"),
                o("type", "triText", "text1", "22:40", "text2", "to", "text3", "06:10"),
                o("type", "meter", "labelText", "Sleep quality", "meterValue", 0.7, "meterText", "Good", "meterSubtext", "70 of 100", "meterColor", "c-meterLow"),
                o("type", "horzHistogram", "labelWidth", 60, "bins", a(o("label", "Deep", "value", 1.5), o("label", "Light", "value", 4), o("label", "REM", "value", 1.2))),
                o("type", "line", "style", "dash"),
                edit("note", "other", null, "Note"),
                check("symptoms", "Snoring", "snore", null), check("symptoms", "Waking up at night", "wake", null),
                check("symptoms", "None of these", "none", "noneOfTheAbove"),
                check("position", "On my back", "back", "radio"), check("position", "On my side", "side", "radio"),
                check("bed", "I share the bed", "shared", null), check("bed", "I sleep alone", "alone", "unique"),
                o("type", "checkRow", "id", "habits", "items", a(o("text", "Coffee", "value", "coffee"), o("text", "Alcohol", "value", "alcohol"),
                        o("text", "Nothing", "value", "nothing", "behavior", "unique"))),
                o("type", "optionGrid", "id", "aids", "cols", 2, "items", a(o("text", "CPAP", "icon", "cwui_ic_cpap", "value", "cpap"),
                        o("text", "Mouthpiece", "icon", "cwui_ic_mouthpiece", "value", "mouthpiece"), o("text", "Pill", "icon", "cwui_ic_pill", "value", "pill"),
                        o("text", "No aid", "icon", "cwui_ic_nose", "value", "noaid", "behavior", "noneOfTheAbove"))),
                o("type", "clickBox", "text", "Exam of 12 Mar\t7 h 30 min\nDesaturations\t4 per hour", "icon", PNG, "href", POSTED, "formFields", o("exam", "12mar")),
                button("Submit", POSTED).put("style", "c-button_secondary").put("formFields", o("sentBy", "button")),
                o("type", "buttonBar", "items", a(o("text", "Save draft", "href", POSTED, "formFields", o("draft", "yes")), o("text", "Discard", "href", "[cmd]back")))),
                o("type", "button", "text", "Send form", "href", POSTED)));

        route(server, P + "list", req -> o("title", o("text", "Exams"), "layout", o("type", "list",
                "handler", o("type", "c-exam", "categories", a(o("text", "<hl>Normal</hl>", "meterColor", "c-meterLow", "textHlColor", "c-textHlLow"),
                        o("text", "<hl>Moderate</hl>", "meterColor", "c-meterMedium", "textHlColor", "c-textHlMedium"))),
                "cols", a("desatIndex", "category", "startDay", "startMonth", "startHour", "startMin", "endHour", "endMin", "href"),
                "items", a(a(3.2, 0, 12, 3, 22, 40, 6, 10, P + "info"), a(18.5, 1, 13, 3, 23, 5, 5, 50, P + "info")))));
        route(server, P + "info", req -> o("title", o("text", "Info card"), "layout", o("type", "infoCard", "icon", "cwui_ic_large_success",
                "text", "Your exam was <b>received</b>.", "continueText", "Next", "continueHref", P + "picker", "helpText", "What now?", "helpHref", P + "help")));
        route(server, P + "picker", req -> o("title", o("text", "Picker card"), "layout", o("type", "pickerCard", "title", "Your weight and height",
                "href", POSTED, "pickers", a(o("min", 300, "max", 2000, "decimalPlaces", 1, "id", "weight", "unit", "kg", "value", 725),
                        o("min", 100, "max", 220, "decimalPlaces", 0, "id", "height", "unit", "cm", "value", 170)))));
        route(server, P + "time", req -> o("title", o("text", "Time card"), "layout", o("type", "timeCard", "title", "When do you go to bed?",
                "id", "bedtime", "hours", 23, "minutes", 30, "continueHref", POSTED, "helpText", "Why?", "helpHref", P + "help")));

        route(server, P + "values", req -> page("Values and links",
                text("The hidden fields go with every link of this page.", null),
                button("Send the hidden fields", POSTED),
                button("Slide to the next card", "[transition:cardNext]" + P + "slide"),
                button("Slide to the previous card", "[transition:cardPrev]" + P + "slide"),
                button("Fade", P + "slide"),
                button("Titled by the link", "[title:Title from the link]" + P + "untitled"))
                .put("hiddenFormFields", o("from", o("type", "passthru", "key", "origin"), "sentAt", o("type", "currentTimestamp"),
                        "zone", o("type", "currentTimezone"))));
        route(server, P + "slide", req -> page("Slide", text("Back slides to the previous card.", null)).put("backTransition", "cardPrev"));
        route(server, P + "untitled", req -> o("layout", o("type", "stack", "items", a(text("This page has no title of its own.", null)))));

        route(server, P + "commands", req -> page("Commands",
                button("Back", "[cmd]back"),
                button("Finish", "[cmd]finish").put("formFields", o("done", "yes")),
                button("Menu", "[cmd]menu Items:" + P + "items;Help:" + P + "help"),
                button("E-mail", "[cmd]mailto sono@example.com"),
                button("Web", "[cmd]web https://example.com/sono"),
                button("Share", "[cmd]shareText My sleep exam is ready"),
                button("Call", "[cmd]tel +5511999990000"),
                button("Storage", "[cmd]c-storage"),
                button("About", "[cmd]c-about"),
                button("Tutorial", "[cmd]c-showTutorial stepByStep"),
                button("Update the app", "[cmd]c-updateApp"),
                button("Open items here", "[cmd]c-sessionUrls " + INDEX + ";" + P + "items")));

        route(server, P + "steps/1", req -> page("Step 1", text("Step 1 of 2", null), button("Next", P + "steps/2")).put("history", o("tag", "steps")));
        route(server, P + "steps/2", req -> page("Step 2", text("Step 2 of 2", null), button("Finish steps", P + "steps/done")).put("history", o("tag", "steps")));
        route(server, P + "steps/done", req -> page("Done", text("Steps done: back skips them now.", null))
                .put("history", o("clearTags", a("steps"))).put("menuHref", "[cmd]menu Kinds:" + INDEX + ";Start again:" + P + "steps/1"));

        route(server, P + "cache", k::cache);
        route(server, P + "cache/add", req -> {
            req.answerHeaders.add("wui-cachedepends", "kinds-" + ++k.mCounter);
            return page("Added", text("Counter is now " + k.mCounter, null), button("Back to the counter", "[cmd]back"));
        });
        server.binary(PNG, png());
        server.route(PNG, req -> {
            req.answerHeaders.add("wui-cachedepends", "kinds-" + k.mCounter);
            return null;
        });
        server.binary(P + "garbage", "<html>502 Bad Gateway</html>".getBytes(StandardCharsets.UTF_8));
    }

    private static void route(BackendServer server, String path, BackendServer.Handler handler)
    {
        server.route(path, req -> offline ? null : handler.handle(req));
    }

    private JSONObject posted(BackendServer.Request req)
    {
        mPosted.clear();
        for (Map.Entry<String, String> f : req.fields.entrySet())
            if (!f.getKey().startsWith("_"))
                mPosted.put(f.getKey(), f.getValue());
        List<JSONObject> items = new ArrayList<>();
        items.add(text("The server received:", "block_title"));
        for (Map.Entry<String, String> f : mPosted.entrySet())
            items.add(text(esc(f.getKey() + ": " + f.getValue()), null));
        items.add(button("Back", "[cmd]back"));
        return page("Received", items.toArray(new JSONObject[0]));
    }

    /** Kept for an hour, unless "kinds" changes. */
    private JSONObject cache(BackendServer.Request req)
    {
        req.answerHeaders.add("wui-cacheinterval", "3600");
        req.answerHeaders.add("wui-cachedepends", "kinds-" + mCounter);
        return page("Cache",
                text("Counter: " + mCounter, "content_large"),
                text("Built by the server: " + ++mCacheBuilds, null),
                o("type", "image", "src", PNG, "width", 64, "height", 32),
                button("Add one", P + "cache/add"),
                button("Reload from the server", "[nocache]" + P + "cache"),
                button("Other page", P + "help"));
    }

    private static JSONObject check(String id, String text, String value, String behavior)
    {
        return o("type", "checkbox", "id", id, "text", text, "value", value, "behavior", behavior);
    }

    private static JSONObject bottom(JSONObject page, JSONObject bottom) throws Exception
    {
        page.getJSONObject("layout").put("bottom", bottom);
        return page;
    }

    /** A 64 x 32 PNG in two colours. */
    private static byte[] png() throws IOException
    {
        BufferedImage img = new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++)
            for (int y = 0; y < 32; y++)
                img.setRGB(x, y, x < 32 ? 0x2E7D32 : 0x1565C0);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}

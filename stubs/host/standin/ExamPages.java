// Stand-in for the project's backend exam pages and upload_exam_data operation (unreachable here):
// the page that offers an exam, the exam start card with the exam's data, and the record of each
// exam the app uploads, kept under the state folder's exams/<examKey>/.
package standin;

import static standin.BackendServer.o;
import static standin.WuiPages.button;
import static standin.WuiPages.esc;
import static standin.WuiPages.page;
import static standin.WuiPages.text;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * exams/<examKey>/exam.json holds the exam as the start card page issued it (examKey,
 * idempotencyKey, userId, patientName, "mode":"issued", "uploads":[]); each upload_exam_data
 * request then sets "mode" to its mode and adds to "uploads" {"mode", "fields": every text part,
 * "files": [part names]}, the files' bytes going to exams/<examKey>/<part name> (a later part of
 * the same name replaces the earlier). The finish uploads as "started" with the files; the
 * post-exam page (uploadExamUrl) then sets "mode" to "completed". A completed or cancelled exam
 * takes no more uploads: invalid_parameter examKey, info illegal_state, status its mode.
 */
public class ExamPages
{
    static final String EXAM = "wui/exam", START = EXAM + "/start", UPLOADED = EXAM + "/uploaded";

    static void register(BackendServer server, File stateDir)
    {
        File exams = new File(stateDir, "exams");
        server.route(EXAM, req -> {
            JSONObject user = req.user();
            if (user == null)
                return page("Exam", text("Your session was closed. Please sign in again.", null));
            return page("Exam",
                    text("Sleep exam for <b>" + esc(user.getString("name")) + "</b>", "block_title"),
                    text("Put the sensor on a finger before going to bed, then start the exam.", null),
                    button("Start an exam", START).put("formFields", o("patientName", user.getString("name"), "allowSnore", "true")));
        });
        server.route(START, req -> {
            JSONObject user = req.user();
            if (user == null)
                return page("Exam", text("Your session was closed. Please sign in again.", null));
            String examKey = "EX" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
            JSONObject exam = o("examKey", examKey, "idempotencyKey", UUID.randomUUID().toString(), "userId", user.getString("id"),
                    "patientName", user.getString("name"), "mode", "issued", "uploads", new JSONArray());
            new File(exams, examKey).mkdirs();
            save(exams, exam);
            return o("title", o("text", "Start the exam"),
                    "layout", o("type", "c-examStartCard", "startExamHref", "[cmd]c-startExam",
                            "sensorNotFoundHelpHref", SensorPages.VIEW + "/help", "locationHelpHref", SensorPages.VIEW + "/location"),
                    "hiddenFormFields", o("examKey", examKey, "idempotencyKey", exam.getString("idempotencyKey"), "uploadExamUrl", UPLOADED,
                            "startExamTime", o("type", "currentTimestamp"), "timezone", o("type", "currentTimezone"),
                            "patientName", exam.getString("patientName"), "conditions", "", "treatments", ""));
        });
        server.route("upload_exam_data", req -> {
            // Only exams the start card page issued are kept
            JSONObject exam = req.field("examKey").matches("\\w+") ? exam(stateDir, req.field("examKey")) : null;
            if (exam == null)
                return BackendServer.error("invalid_parameter", "examKey");
            if (exam.getString("mode").matches("completed|cancelled"))
                return BackendServer.error("invalid_parameter", "examKey").put("info", "illegal_state").put("status", exam.getString("mode"));
            JSONArray files = new JSONArray();
            for (Map.Entry<String, byte[]> part : req.files.entrySet())
            {
                Files.write(new File(exams, req.field("examKey") + "/" + part.getKey()).toPath(), part.getValue());
                files.put(part.getKey());
            }
            exam.put("mode", req.field("mode"));
            exam.getJSONArray("uploads").put(o("mode", req.field("mode"), "fields", new JSONObject(req.fields), "files", files));
            save(exams, exam);
            return o("result", "ok");
        });
        server.route(UPLOADED, req -> {
            // The app opens it with no session: the exam's idempotencyKey tells it is the exam's own
            JSONObject exam = req.field("examKey").matches("\\w+") ? exam(stateDir, req.field("examKey")) : null;
            if (exam == null || !exam.getString("idempotencyKey").equals(req.field("idempotencyKey")) || exam.getString("mode").equals("cancelled"))
                return page("Exam", text("This exam was not found.", null), button("Home", "[cmd]c-finishExam"));
            exam.put("mode", "completed");
            save(exams, exam);
            // c-finishExam: the app's exam ends as the page shows; the button goes home
            return page("Exam received",
                    text("Thank you, <b>" + esc(exam.getString("patientName")) + "</b>. Your exam was received.", null),
                    button("Home", "[cmd]c-finishExam")).put("c-finishExam", true);
        });
    }

    /** The exam record of examKey, or null. */
    public static JSONObject exam(File stateDir, String examKey) throws Exception
    {
        File f = new File(stateDir, "exams/" + examKey + "/exam.json");
        return f.exists() ? new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)) : null;
    }

    private static void save(File exams, JSONObject exam) throws Exception
    {
        Files.write(new File(exams, exam.getString("examKey") + "/exam.json").toPath(), exam.toString(2).getBytes(StandardCharsets.UTF_8));
    }
}

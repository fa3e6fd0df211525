// Stand-in for the project's backend exam results (unreachable here): builds, from what the app
// uploaded for each exam (kept by ExamPages under the state folder's exams/<examKey>/), the exam
// list, the exam page with its sleep bar, SpO2/HR plot (a .bx file) and snore samples, and serves
// the samples' previews and audio.
package standin;

import static standin.BackendServer.a;
import static standin.BackendServer.o;
import static standin.WuiPages.page;
import static standin.WuiPages.text;

import com.sollavia.bxfile.container.BXFileWriter;
import com.sollavia.bxfile.container.Section;
import com.sollavia.bxfile.dataseries.BXDataSeriesWriter;
import com.sollavia.bxfile.dataseries.DataType;
import com.sollavia.bxfile.dataseries.Field;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An exam has results once an upload carried its examFile (exam.bin: 16-byte flash packets, the
 * first the log header, then two 8-byte log entries a packet, one a second, laid out as the live
 * Calc packet: SpO2 (0xFF none), status (0 = finger), HR, ...; an erased packet is all 0xFF).
 * A desaturation is 10 s or more at least 3 points under the highest SpO2 of the minute before;
 * the index counts them per hour with a finger. The sleep bar has one digit per 10 minutes, that
 * stretch's index / 5 (at most 9), or "x" without a finger; the snore bar counts snore events
 * (snore.bin feature packets) per 5 minutes. The BMI comes from the user's weight and height.
 */
public class ResultPages
{
    static final String RESULTS = "wui/results", EXAM = RESULTS + "/exam", PLOT = RESULTS + "/plot";
    private static final String[] ICONS = {"alcohol", "nose", "pill", "cpap", "mouthpiece"};
    private static final long TRAIL = 0x45DCE18C7D600A3EL;
    private static final int SEGMENT_SECS = 600, SNORE_BIN_SECS = 300;

    static void register(BackendServer server, File stateDir)
    {
        server.route(RESULTS, req -> {
            JSONObject user = req.user();
            if (user == null)
                return page("Results", text("Your session was closed. Please sign in again.", null));
            List<Exam> exams = new ArrayList<>();
            File[] dirs = new File(stateDir, "exams").listFiles();
            for (File dir : dirs == null ? new File[0] : dirs)
            {
                Exam e = Exam.load(stateDir, dir.getName());
                if (e != null && e.userId.equals(user.getString("id")))
                    exams.add(e);
            }
            exams.sort(Comparator.comparingLong((Exam e) -> e.startSecs).reversed());
            double bmi = user.optDouble("weightKg") / Math.pow(user.optDouble("heightCm") / 100, 2);
            JSONArray items = new JSONArray();
            for (Exam e : exams)
            {
                double index = e.index();
                ZonedDateTime end = e.start.plusSeconds(e.durationSecs);
                items.put(a(num(index), Double.isNaN(index) ? 4 : index < 5 ? 0 : index < 15 ? 1 : index < 30 ? 2 : 3, num(bmi), e.start.getDayOfMonth(), e.start.getMonthValue(),
                        e.start.getHour(), e.start.getMinute(), end.getHour(), end.getMinute(), e.sleepBar(), e.icons(), EXAM + "?examKey=" + e.key));
            }
            return o("title", o("text", "Results"), "layout", o("type", "list",
                    "handler", o("type", "c-exam", "categories", a(category("<hl>Normal</hl>: under 5 desaturations an hour", "Low"),
                            category("<hl>Mild</hl>: 5 to 15 desaturations an hour", "Medium"), category("<hl>Moderate</hl>: 15 to 30 desaturations an hour", "High"),
                            category("<hl>Severe</hl>: 30 or more desaturations an hour", "High"), o("text", "No result: the sensor read no finger"))),
                    "cols", a("desatIndex", "category", "bmi", "startDay", "startMonth", "startHour", "startMin", "endHour", "endMin", "preview", "iconList", "href"),
                    "items", items));
        });
        server.route(EXAM, req -> {
            Exam e = Exam.load(stateDir, req.field("examKey"));
            JSONObject user = req.user();
            if (e == null || user == null || !e.userId.equals(user.getString("id")))
                return page("Exam", text("This exam has no results.", null));
            return page("Exam of " + e.start.getDayOfMonth() + " " + e.start.getMonth().getDisplayName(TextStyle.SHORT, Locale.US),
                    text(String.format(Locale.US, "%d desaturations, <b>%.1f</b> an hour", e.events.size(), e.index()), "block_title"),
                    o("type", "c-sleepBar", "data", e.sleepBar(), "marginTop", 16),
                    o("type", "c-examPlot", "src", PLOT + "?examKey=" + e.key, "startHour", e.start.getHour(), "startMin", e.start.getMinute(), "marginTop", 16),
                    o("type", "c-snoreSample", "examKey", e.key, "marginTop", 16));
        });
        server.route(PLOT, req -> {
            Exam e = Exam.load(stateDir, req.field("examKey"));
            if (e == null)
                return BackendServer.error("invalid_parameter", "examKey");
            File bx = new File(e.dir, "exam.bx");
            e.writeBx(bx);
            return answer(req, Files.readAllBytes(bx.toPath()), "application/octet-stream");
        });
        server.route("exam_result_snore", req -> {
            Exam e = Exam.load(stateDir, req.field("examKey"));
            if (e == null)
                return BackendServer.error("invalid_parameter", "examKey");
            int[] bins = new int[Math.max(1, (e.durationSecs + SNORE_BIN_SECS - 1) / SNORE_BIN_SECS)];
            for (float t : e.snoreTimes)
                if (t >= 0 && t < bins.length * SNORE_BIN_SECS)
                    bins[(int)(t / SNORE_BIN_SECS)]++;
            JSONArray samples = new JSONArray();
            String[] names = e.dir.list((d, n) -> n.matches("snoreSampleAudioFile_\\d+_\\d+"));
            Arrays.sort(names, Comparator.comparingLong(n -> Long.parseLong(n.split("_")[1])));
            for (String name : names)
            {
                String id = name.substring("snoreSampleAudioFile_".length());
                float from = Long.parseLong(id.split("_")[0]) / 1000f, to = from + Long.parseLong(id.split("_")[1]) / 1000f;
                JSONArray events = new JSONArray();
                for (float t : e.snoreTimes)
                    if (t >= from && t < to)
                        events.put((double)t);
                samples.put(o("sampleId", id, "hasPreview", new File(e.dir, "snoreSamplePreviewFile_" + id).exists(), "timeSecs", (double)from, "eventTimeSecs", events));
            }
            return o("result", "ok", "examStartTime", e.startSecs, "examTimeZone", e.zone, "preview", new JSONArray(bins), "samples", samples);
        });
        server.route("exam_result_snore_sample_preview", req -> sample(stateDir, req, "snoreSamplePreviewFile_", "application/octet-stream"));
        server.route("exam_result_snore_sample_audio", req -> sample(stateDir, req, "snoreSampleAudioFile_", "audio/mp4"));
    }

    private static JSONObject sample(File stateDir, BackendServer.Request req, String part, String type) throws Exception
    {
        Exam e = Exam.load(stateDir, req.field("examKey"));
        File f = e == null || !req.field("sampleId").matches("\\d+_\\d+") ? null : new File(e.dir, part + req.field("sampleId"));
        if (f == null || !f.exists())
            return BackendServer.error("invalid_parameter", "sampleId");
        return answer(req, Files.readAllBytes(f.toPath()), type);
    }

    private static JSONObject answer(BackendServer.Request req, byte[] body, String type)
    {
        req.answerHeaders.set("Content-Type", type);
        req.answerBody = body;
        return null;
    }

    private static JSONObject category(String text, String level)
    {
        return o("text", text, "meterColor", "c-meter" + level, "textHlColor", "c-textHl" + level);
    }

    /** JSON holds no NaN: no value is null, which the list shows as none. */
    private static Object num(double v)
    {
        return Double.isNaN(v) || Double.isInfinite(v) ? JSONObject.NULL : v;
    }

    /** One exam's results, worked out from its last upload that carried examFile. */
    private static class Exam
    {
        String key, userId, zone;
        File dir;
        long startSecs;
        int durationSecs;
        ZonedDateTime start;
        JSONObject fields;
        /** Per second: SpO2 and HR (-1 without a finger), the status byte, and whether desaturated. */
        int[] spo2, hr, status;
        boolean[] desat;
        /** The second each desaturation starts, and each snore event's second from the start. */
        final List<Integer> events = new ArrayList<>();
        final List<Float> snoreTimes = new ArrayList<>();

        static Exam load(File stateDir, String key) throws Exception
        {
            JSONObject record = key.matches("\\w+") ? ExamPages.exam(stateDir, key) : null;
            if (record == null)
                return null;
            Exam e = new Exam();
            JSONArray uploads = record.getJSONArray("uploads");
            for (int i = 0; i < uploads.length(); i++)
                if (uploads.getJSONObject(i).getJSONArray("files").toString().contains("\"examFile\""))
                    e.fields = uploads.getJSONObject(i).getJSONObject("fields");
            if (e.fields == null)
                return null;
            e.key = key;
            e.userId = record.getString("userId");
            e.dir = new File(stateDir, "exams/" + key);
            e.readLog(Files.readAllBytes(new File(e.dir, "examFile").toPath()));
            e.zone = e.fields.optString("timeZone").isEmpty() ? "+0000" : e.fields.getString("timeZone");
            e.startSecs = e.fields.optLong("startTime");
            e.start = ZonedDateTime.ofInstant(Instant.ofEpochSecond(e.startSecs), ZoneOffset.of(e.zone));
            e.durationSecs = e.fields.optString("durationSecs").isEmpty() ? e.spo2.length : e.fields.getInt("durationSecs");
            File snore = new File(e.dir, "snoreFile");
            e.readSnore(ByteBuffer.wrap(snore.exists() ? Files.readAllBytes(snore.toPath()) : new byte[0]).order(ByteOrder.LITTLE_ENDIAN));
            return e;
        }

        private void readLog(byte[] bin)
        {
            int n = Math.max(0, bin.length / 16 - 1) * 2;
            spo2 = new int[n];
            hr = new int[n];
            status = new int[n];
            desat = new boolean[n];
            for (int i = 0, run = 0; i < n; i++)
            {
                int p = 16 + i * 8;
                status[i] = bin[p + 1] & 0xFF;
                boolean finger = (bin[p] & 0xFF) != 0xFF && status[i] == 0;
                spo2[i] = finger ? bin[p] & 0xFF : -1;
                hr[i] = finger ? bin[p + 2] & 0xFF : -1;
                int base = -1;
                for (int j = Math.max(0, i - 60); j < i; j++)
                    base = Math.max(base, spo2[j]);
                run = finger && base >= 0 && spo2[i] <= base - 3 ? run + 1 : 0;
                if (run == 10)
                {
                    events.add(i - 9);
                    Arrays.fill(desat, i - 9, i, true);
                }
                desat[i] = run >= 10;
            }
        }

        /** snore.bin as RobustWriter writes it: a trail at each open, then {type, crc, size, time} packets. */
        private void readSnore(ByteBuffer b)
        {
            while (b.remaining() >= 16 || b.remaining() >= 8 && b.getLong(b.position()) == TRAIL)
            {
                if (b.getLong(b.position()) == TRAIL)
                {
                    b.position(b.position() + 8);
                    continue;
                }
                short type = b.getShort();
                b.getShort();
                int size = b.getInt();
                b.getLong();
                if (size < 0 || size > b.remaining())
                    break;
                if (type == 4097 && size >= 120)
                    snoreTimes.add(b.getFloat(b.position() + 29 * 4));
                b.position(b.position() + size);
            }
        }

        double index()
        {
            return events.size() * 3600.0 / Arrays.stream(spo2).filter(v -> v >= 0).count();
        }

        String sleepBar()
        {
            StringBuilder bar = new StringBuilder();
            for (int from = 0; from < spo2.length; from += SEGMENT_SECS)
            {
                int to = Math.min(spo2.length, from + SEGMENT_SECS), valid = 0, count = 0;
                for (int i = from; i < to; i++)
                    valid += spo2[i] >= 0 ? 1 : 0;
                for (int s : events)
                    count += s >= from && s < to ? 1 : 0;
                bar.append(valid == 0 ? "x" : "" + Math.min(9, (int)(count * 3600.0 / valid / 5)));
            }
            return bar.toString();
        }

        /** The icons named in the uploaded conditions and treatments. */
        String icons()
        {
            List<String> said = Arrays.asList((fields.optString("patientConditions") + ";" + fields.optString("patientTreatments")).split("[;,]"));
            StringBuilder list = new StringBuilder();
            for (String icon : ICONS)
                if (said.contains(icon))
                    list.append(list.length() == 0 ? "" : ";").append("cwui_ic_").append(icon);
            return list.toString();
        }

        /** The plot's data series: status, SpO2, HR, desaturation and movement (not logged, so invalid), one packet a second. */
        void writeBx(File f) throws Exception
        {
            try (BXFileWriter file = new BXFileWriter(f); OutputStream out = new BufferedOutputStream(file.beginSection(Section.UID.OXICALC_DATA_SERIES)))
            {
                BXDataSeriesWriter w = new BXDataSeriesWriter(out);
                for (int uid : new int[] {Field.UID.STATUS, Field.UID.SPO2, Field.UID.HEART_RATE, Field.UID.DESSATURATION, Field.UID.MOVEMENT})
                {
                    w.writeFieldDeclaration(uid, 1);
                    w.writePropertyUInt8(0x10002, DataType.UINT8);
                    w.writePropertyDouble(0x10003, 0);
                    w.writePropertyDouble(0x10004, 1);
                    w.writeProperty(0x10008, new byte[] {(byte)0xFF});
                }
                for (int i = 0; i < spo2.length; i++)
                {
                    w.writePacketStart();
                    w.writePacket(new byte[] {(byte)status[i], (byte)spo2[i], (byte)hr[i], (byte)(desat[i] ? 1 : 0), (byte)0xFF});
                    w.writePacketEnd();
                }
            }
        }
    }
}

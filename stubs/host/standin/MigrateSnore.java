// Stand-in for the project's backend migrate_snore operation (unreachable here): keeps the legacy
// snore samples the app uploads, one file per part, under the state folder's migrate_snore/<examKey>/.
package standin;

import static standin.BackendServer.o;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class MigrateSnore
{
    private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");

    static void register(BackendServer server, File stateDir)
    {
        server.route("migrate_snore", req -> {
            if (req.field("examKey").isEmpty())
                return BackendServer.error("missing_parameter", "examKey");
            File dir = new File(stateDir, "migrate_snore/" + req.field("examKey"));
            dir.mkdirs();
            for (Map.Entry<String, byte[]> part : req.files.entrySet())
                Files.write(new File(dir, part.getKey()).toPath(), part.getValue());
            return o("result", "ok");
        });
    }

    /** Splits a multipart/form-data body as MultipartRequest writes it: text parts into fields, file parts into files. */
    static void parse(String type, byte[] body, Map<String, String> fields, Map<String, byte[]> files)
    {
        String boundary = type.substring(type.indexOf("boundary=") + "boundary=".length());
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote("\r\n--" + boundary)))
        {
            int head = part.indexOf("\r\n\r\n");
            Matcher name = NAME.matcher(head < 0 ? "" : part.substring(0, head));
            if (!name.find())
                continue;
            byte[] data = part.substring(head + 4).getBytes(StandardCharsets.ISO_8859_1);
            if (part.substring(0, head).contains("filename="))
                files.put(name.group(1), data);
            else
                fields.put(name.group(1), new String(data, StandardCharsets.UTF_8));
        }
    }
}

/*
 * Runs a loopback HTTP server whose first exchange is closed without a response, and whose later
 * exchanges get a JSON ok. MultipartRequest.toByteArray sends a text part and a file part to it.
 * The test then checks that exactly two requests arrived, and that the second body matches byte
 * for byte the multipart layout built from the boundary in its own Content-Type.
 */
package com.sollavia.httpclient;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A multipart request whose first attempt loses its connection is sent again whole under the new boundary. */
@RunWith(RobolectricTestRunner.class)
public class MultipartRetryTest
{
    @Test
    public void retryWritesEveryPartWithTheNewBoundary() throws Exception
    {
        List<String> types = new ArrayList<>(), bodies = new ArrayList<>();
        // Port 0 lets the system pick a free port, which is read back for the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            types.add(ex.getRequestHeaders().getFirst("Content-Type"));
            bodies.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Only requests after the first one are answered.
            if (bodies.size() > 1)
            {
                byte[] ok = "{\"result\":\"ok\"}".getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("Content-Type", "application/json");
                ex.sendResponseHeaders(200, ok.length);
                ex.getResponseBody().write(ok);
            }
            ex.close(); // the first attempt gets no answer
        });
        server.start();
        File file = File.createTempFile("exam", ".bin");
        // Three known bytes, so the file part's content can be matched in the body.
        Files.write(file.toPath(), "PKT".getBytes(StandardCharsets.UTF_8));
        try
        {
            MultipartRequest.toByteArray(new URL("http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/upload"),
                    new MultipartText("examKey", "EX1"), new MultipartFile("examFile", file, null));
        }
        finally
        {
            // The server is stopped even if the request throws.
            server.stop(0);
        }

        assertEquals(2, bodies.size());
        // The boundary is taken from the second request's header, the one the retry used.
        String b = types.get(1).substring(types.get(1).indexOf("boundary=") + "boundary=".length());
        // The body starts with a CRLF before the first delimiter. With null given as the file's
        // type, the part is sent as application/octet-stream with binary transfer encoding and the
        // temp file's name as filename.
        assertEquals("\r\n--" + b + "\r\nContent-Disposition: form-data; name=\"examKey\"\r\n\r\nEX1"
                + "\r\n--" + b + "\r\nContent-Disposition: form-data; name=\"examFile\"; filename=\"" + file.getName()
                + "\"\r\nContent-Type: application/octet-stream\r\nContent-Transfer-Encoding: binary\r\n\r\nPKT"
                + "\r\n--" + b + "--\r\n", bodies.get(1));
    }
}

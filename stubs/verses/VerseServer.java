/*
 * Stand-in for verses.example, the verse server that WebAPI.getBibleVerse asks and that can't be
 * had here. It answers GET /bible?version=V&book=B&chapter=C with a BibleVerseQuery in JSON, read
 * from verses.tsv beside it (version, book, chapter, verse, bookName, content, tab-separated);
 * a chapter it does not hold gets an empty verse list. The app reaches it through the JVM's
 * http.proxyHost and http.proxyPort, so WebAPI's URL stays as it is.
 */
package verses;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class VerseServer {

    private VerseServer() {
    }

    /** Serves the verses of the data file on a free port of 127.0.0.1. */
    public static HttpServer start(Path data) throws IOException {
        List<String> rows = Files.readAllLines(data, StandardCharsets.UTF_8);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/bible", exchange -> {
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length > 1 ? kv[1] : "");
            }
            String key = query.get("version") + "\t" + query.get("book") + "\t" + query.get("chapter") + "\t";
            StringBuilder verses = new StringBuilder();
            int count = 0;
            for (String row : rows) {
                if (!row.startsWith(key)) {
                    continue;
                }
                String[] f = row.split("\t", 6);
                verses.append(count++ > 0 ? "," : "")
                        .append("{\"verse\":").append(f[3])
                        .append(",\"content\":\"").append(escape(f[5]))
                        .append("\",\"bookName\":\"").append(escape(f[4]))
                        .append("\",\"book\":").append(f[1])
                        .append(",\"chapter\":").append(f[2])
                        .append(",\"version\":").append(f[0]).append('}');
            }
            byte[] body = ("{\"totalCnt\":" + count + ",\"verses\":[" + verses + "]}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    private static String escape(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}

// Stand-in for the Firestore REST server that LocationService talks to (JDK only, in memory).
// PATCH .../documents/<path> stores that document (its fields replaced by the body's) and answers it;
// GET of a document answers it or 404; GET of a collection answers {"documents":[...]} by name, at most pageSize.
// Runs alone: java stubs/Firestore.java <port>
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

public class Firestore {
    final Map<String, String> docs = new ConcurrentSkipListMap<>();   // document path -> document JSON
    final HttpServer server;

    public Firestore(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    void handle(HttpExchange x) throws IOException {
        String p = x.getRequestURI().getPath(), q = x.getRequestURI().getQuery();
        int at = p.indexOf("/documents/");
        String path = at < 0 ? "" : p.substring(at + 11).replaceAll("/+$", "");
        int code = 200; String out;
        if (path.isEmpty()) { code = 404; out = "{}"; }
        else if ("PATCH".equals(x.getRequestMethod())) {
            String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            if (!body.startsWith("{")) { code = 400; out = "{}"; }
            else {
                String rest = body.substring(1).trim();
                // Firestore's own PATCH applies an updateMask query when one is given and answers
                // with createTime and updateTime; this stub ignores the query, always replaces
                // every field and adds no times.
                out = "{\"name\":\"" + p.substring(p.indexOf("projects/") < 0 ? 1 : p.indexOf("projects/")).replaceAll("/+$", "") + "\"" + (rest.startsWith("}") ? "" : ",") + rest;
                docs.put(path, out);
            }
        } else if (!"GET".equals(x.getRequestMethod())) { code = 405; out = "{}"; }
        else if (path.split("/").length % 2 == 0) {                      // a document
            out = docs.get(path);
            if (out == null) { code = 404; out = "{}"; }
        } else {                                                          // a collection
            int size = Integer.MAX_VALUE;
            if (q != null) for (String kv : q.split("&")) if (kv.startsWith("pageSize=")) size = Integer.parseInt(kv.substring(9));
            List<String> found = new ArrayList<>();
            for (Map.Entry<String, String> e : docs.entrySet())
                if (found.size() < size && e.getKey().startsWith(path + "/") && e.getKey().indexOf('/', path.length() + 1) < 0) found.add(e.getValue());
            // Unlike Firestore, no nextPageToken is sent when pageSize cuts the list short.
            out = found.isEmpty() ? "{}" : "{\"documents\":[" + String.join(",", found) + "]}";
        }
        byte[] b = out.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        x.sendResponseHeaders(code, b.length);
        x.getResponseBody().write(b);
        x.close();
    }

    public static void main(String[] args) throws IOException {
        Firestore f = new Firestore(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Firestore stand-in on http://127.0.0.1:" + f.port() + "/v1/projects/nextgen-aux/databases/(default)/documents");
    }
}

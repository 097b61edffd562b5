/*
 * Stand-in for the running application server (not rebuilt here), as far as the package manager
 * talks to it, on this machine only:
 *   GET /status            answers 200 while it runs
 *   GET /scan?path=FOLDER  the packages that the .cfm and .cfc files under FOLDER need, as a JSON
 *                          array, found with the small table of tags and functions below
 * Usage: StandInServer [PORT]   (default 8585, the package manager's default serverurl)
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class StandInServer {

    /** Tags and functions, and the package each one needs. */
    static final Map<Pattern, String> TABLE = new LinkedHashMap<>();

    static {
        TABLE.put(Pattern.compile("<cf(document|pdf|htmltopdf)\\b"), "pdf");
        TABLE.put(Pattern.compile("<cfimage\\b|\\bimage(new|read)\\s*\\("), "image");
        TABLE.put(Pattern.compile("<cfspreadsheet\\b|\\bspreadsheet(new|read)\\s*\\("), "spreadsheet");
        TABLE.put(Pattern.compile("<cfmail\\b"), "mail");
        TABLE.put(Pattern.compile("<cffeed\\b"), "feed");
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8585;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/status", ex -> send(ex, 200, "running"));
        server.createContext("/scan", ex -> {
            String query = ex.getRequestURI().getRawQuery();
            Path folder = Paths.get(URLDecoder.decode(query == null ? "" : query.replaceFirst("^path=", ""), StandardCharsets.UTF_8));
            if (!Files.isDirectory(folder)) {
                send(ex, 404, "Error: no folder " + folder);
                return;
            }
            send(ex, 200, scan(folder).stream().map(p -> "\"" + p + "\"").collect(Collectors.joining(",", "[", "]")));
        });
        server.start();
        System.out.println("Stand-in server listening on http://localhost:" + port);
    }

    static TreeSet<String> scan(Path folder) throws IOException {
        TreeSet<String> packages = new TreeSet<>();
        try (Stream<Path> files = Files.walk(folder)) {
            files.filter(f -> f.toString().endsWith(".cfm") || f.toString().endsWith(".cfc")).forEach(f -> {
                try {
                    String code = Files.readString(f, StandardCharsets.ISO_8859_1).toLowerCase();
                    TABLE.forEach((pattern, pkg) -> {
                        if (pattern.matcher(code).find()) {
                            packages.add(pkg);
                        }
                    });
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
        }
        return packages;
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}

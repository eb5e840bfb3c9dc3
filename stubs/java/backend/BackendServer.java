// Local stand-in for the app's backend and the outside web APIs it calls: one HTTP server on 127.0.0.1:8089 with in-memory state; start with main() or start()/stop().
package backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class BackendServer {
    public static final int PORT = 8089;
    public static final String BASE = "http://127.0.0.1:" + PORT;

    final Store store;
    private final List<Object[]> routes = new ArrayList<>();
    private HttpServer server;

    public BackendServer() throws IOException {
        store = new Store(new File(System.getProperty("backend.data", "stubs/data")), BASE);
        Api.register(this);
        ApiV1.register(this);
        Catalog.register(this);
    }

    public static void main(String[] args) throws IOException {
        new BackendServer().start();
        System.out.println("backend listening on " + BASE);
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    interface Handler { Res handle(Req r) throws Exception; }

    void on(String method, String pathRegex, Handler h) {
        routes.add(new Object[]{method, Pattern.compile(pathRegex), h});
    }

    /** An error answered as {"error":{type, description, display_message}}. */
    static class Fail extends RuntimeException {
        final int status; final String type;
        Fail(int status, String type, String description) { super(description); this.status = status; this.type = type; }
    }

    static class Res {
        final int status; final String type; final byte[] body;
        Res(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }
    }

    static Res json(int status, JsonNode node) { return new Res(status, "application/json; charset=utf-8", node.toString().getBytes(StandardCharsets.UTF_8)); }
    static Res json(JsonNode node) { return json(200, node); }
    static Res text(String type, String s) { return new Res(200, type, s.getBytes(StandardCharsets.UTF_8)); }
    static Res png(String seed) { return new Res(200, "image/png", png(seed.hashCode())); }

    static class Req {
        final String method, path;
        String auth;
        final Map<String, List<String>> params = new HashMap<>();
        final Map<String, byte[]> files = new HashMap<>();
        Matcher m;
        Store.User me;

        Req(String method, String path) { this.method = method; this.path = path; }

        String g(int i) { return m.group(i); }

        String p(String name) {
            List<String> v = params.get(name);
            return v == null || v.isEmpty() ? null : v.get(0);
        }

        String p(String name, String def) {
            String v = p(name);
            return v == null || v.isEmpty() ? def : v;
        }

        int pInt(String name, int def) {
            try { return Integer.parseInt(p(name)); } catch (RuntimeException e) { return def; }
        }

        double pDouble(String name) {
            try { return Double.parseDouble(p(name)); } catch (RuntimeException e) { throw new Fail(400, "invalid_params", name + " is required"); }
        }

        Store.User me() {
            if (me == null) throw new Fail(401, "unauthorized", "Please sign in");
            return me;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Res res;
        try {
            Req r = new Req(ex.getRequestMethod(), ex.getRequestURI().getRawPath());
            parseForm(ex.getRequestURI().getRawQuery(), r.params);
            byte[] body = ex.getRequestBody().readAllBytes();
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            if (ct != null && ct.startsWith("multipart/form-data")) parseMultipart(body, ct.substring(ct.indexOf("boundary=") + 9), r);
            else if (body.length > 0) parseForm(new String(body, StandardCharsets.UTF_8), r.params);
            r.me = store.byToken(r.p("access_token"));
            r.auth = ex.getRequestHeaders().getFirst("Authorization");
            res = dispatch(r);
        } catch (Fail f) {
            res = json(f.status, Store.obj("error", Store.obj("type", f.type, "description", f.getMessage(), "display_message", f.getMessage())));
        } catch (Exception e) {
            e.printStackTrace();
            res = json(500, Store.obj("error", Store.obj("type", "server_error", "description", String.valueOf(e))));
        }
        ex.getResponseHeaders().set("Content-Type", res.type);
        ex.sendResponseHeaders(res.status, res.body.length == 0 ? -1 : res.body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(res.body); }
    }

    Res dispatch(Req r) throws Exception {
        String path = URLDecoder.decode(r.path, "UTF-8");
        for (Object[] route : routes) {
            Matcher m = ((Pattern) route[1]).matcher(path);
            if (m.matches() && route[0].equals(r.method)) {
                r.m = m;
                return ((Handler) route[2]).handle(r);
            }
        }
        throw new Fail(404, "not_found", "No such resource: " + r.method + " " + path);
    }

    static void parseForm(String s, Map<String, List<String>> into) throws IOException {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            into.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
        }
    }

    static void parseMultipart(byte[] body, String boundary, Req r) {
        byte[] delim = ("--" + boundary.replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        Pattern name = Pattern.compile("(?<![a-z])name=\"([^\"]*)\"");
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length + 2;
            int next = indexOf(body, delim, start);
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (next < 0 || headerEnd < 0) break;
            String headers = new String(body, start, headerEnd - start, StandardCharsets.ISO_8859_1);
            Matcher m = name.matcher(headers);
            byte[] data = Arrays.copyOfRange(body, headerEnd + 4, next - 2);
            if (m.find()) {
                if (headers.contains("filename=")) r.files.put(m.group(1), data);
                else r.params.computeIfAbsent(m.group(1), x -> new ArrayList<>()).add(new String(data, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** A 16x16 one-colour PNG; the colour comes from the seed. */
    static byte[] png(int seed) {
        try {
            int w = 16;
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            for (int y = 0; y < w; y++) {
                raw.write(0);
                for (int x = 0; x < w; x++) { raw.write(seed >> 16); raw.write(seed >> 8); raw.write(seed); }
            }
            Deflater d = new Deflater();
            d.setInput(raw.toByteArray());
            d.finish();
            byte[] buf = new byte[4096];
            int n = d.deflate(buf);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
            chunk(out, "IHDR", new byte[]{0, 0, 0, (byte) w, 0, 0, 0, (byte) w, 8, 2, 0, 0, 0});
            chunk(out, "IDAT", Arrays.copyOf(buf, n));
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
        out.write(new byte[]{(byte) (data.length >> 24), (byte) (data.length >> 16), (byte) (data.length >> 8), (byte) data.length});
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        long c = crc.getValue();
        out.write(new byte[]{(byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c});
    }
}

/*
 * Stand-in for the maker's server, for runs and tests here: not the real server. It answers the
 * SDK's calls from a config file and never passes the card check (a licence check): every card
 * and trial request is refused with a reason.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public final class StubServer {
    private StubServer() {}

    /** Starts the stand-in on 127.0.0.1:port (0 picks a free port), serving configFile and its folder. */
    public static HttpServer start(int port, File configFile) throws Exception {
        final JSONObject config = new JSONObject(new String(Files.readAllBytes(configFile.toPath()), "UTF-8"));
        final File dir = configFile.getAbsoluteFile().getParentFile();
        final Map<String, String> cards = new ConcurrentHashMap<String, String>();   // card → did
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() { @Override public void handle(HttpExchange ex) throws IOException {
            try {
                String path = ex.getRequestURI().getPath();
                if ("GET".equals(ex.getRequestMethod())) {
                    File f = new File(dir, path.substring(1));
                    if (path.contains("..") || !f.isFile()) { reply(ex, 404, "text/plain", new byte[0]); return; }
                    reply(ex, 200, URLConnection.guessContentTypeFromName(f.getName()), Files.readAllBytes(f.toPath()));
                    return;
                }
                JSONObject req = new JSONObject(new String(readAll(ex.getRequestBody()), "UTF-8"));
                String appKey = path.length() > 3 ? path.substring(3) : "";
                JSONObject app = config.optJSONObject(appKey);
                JSONObject out = new JSONObject();
                if (app == null) {
                    out.put("ok", false).put("reason", "未知应用");
                } else if (path.startsWith("/c/")) {
                    out = app;
                } else if (path.startsWith("/v/")) {
                    out.put("ok", false).put("reason", verify(cards, appKey, req));
                } else {
                    reply(ex, 404, "text/plain", new byte[0]);
                    return;
                }
                reply(ex, 200, "application/json; charset=utf-8", out.toString().getBytes("UTF-8"));
            } catch (Exception e) {
                reply(ex, 400, "text/plain", String.valueOf(e.getMessage()).getBytes("UTF-8"));
            }
        } });
        server.start();
        return server;
    }

    /** The reason a card or trial request is refused; a card moves to the device that presents it first or takes it over. */
    private static String verify(Map<String, String> cards, String appKey, JSONObject req) {
        String action = req.optString("action", "");
        if ("trial".equals(action)) return "试用名额已满";
        String did = req.optString("did", "");
        String card = appKey + "/" + req.optString("card", "");
        String owner = cards.get(card);
        if (owner != null && !owner.equals(did) && !"takeover".equals(action)) return "该卡密已绑定其他设备";
        cards.put(card, did);
        return "卡密无效";
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream os = ex.getResponseBody();
        os.write(body);
        os.close();
    }

    public static void main(String[] args) throws Exception {
        HttpServer s = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("stand-in server on http://127.0.0.1:" + s.getAddress().getPort());
    }
}

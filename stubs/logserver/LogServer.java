// Stand-in for the game's log server, which can't be had here. It listens on a loopback port,
// takes PluginLogger's form POST (kind, data), decodes the signed_request, checks its "signed"
// value as the hex HMAC-SHA1, under the shared key, of userid + sessid + code + data + ts, and
// keeps and prints each record with whether its signature holds.
package logserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class LogServer {
    /** Each record as sent, with "kind" and "signatureHolds" added. */
    public final BlockingQueue<JSONObject> records = new LinkedBlockingQueue<>();
    private final String key;
    private final HttpServer server;

    public LogServer(String key) throws IOException {
        this.key = key;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/log";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        try {
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] nameValue = pair.split("=", 2);
                form.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                        nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
            }
            String signedRequest = new JSONArray(form.get("data")).getJSONObject(0).getString("signed_request");
            JSONObject record = new JSONObject(new String(Base64.getDecoder().decode(signedRequest), StandardCharsets.UTF_8));
            // A field that the sender left out (a null sessid) was signed as "null".
            String signedText = "" + record.opt("userid") + record.opt("sessid") + record.opt("code")
                    + record.opt("data") + record.opt("ts");
            String expected = new HmacUtils(HmacAlgorithms.HMAC_SHA_1, key).hmacHex(signedText);
            record.put("kind", form.get("kind"));
            record.put("signatureHolds", expected.equals(record.optString("signed")));
            records.add(record);
            System.out.println("log record: " + record);
        } catch (Exception e) {
            status = 400;
            System.out.println("log request refused: " + e);
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }
}

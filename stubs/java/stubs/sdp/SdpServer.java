package stubs.sdp;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the SDP server (DKHttpsConstants.SDPSERVER), which can't be had here: a small HTTP
 * server on 127.0.0.1 (free port). Boxes register with POST /register (form fields apMac, Name,
 * Mac, Ip, Type, Port, checkPort, extraText; a box of the same Name and Type replaces the older
 * one); phones ask with GET /?mac=..&apMac=.. and get {"status":0,"data":[the boxes of that access
 * point]}, or status 1 and a status_msg when apMac is missing. Logs what it does ("SDP ...").
 */
public class SdpServer {
    private static final String[] BOX_FIELDS = { "Name", "Mac", "Ip", "Type", "Port", "checkPort", "extraText" };

    private HttpServer mServer;
    private final Map<String, List<JSONObject>> mBoxes = new HashMap<String, List<JSONObject>>();

    public SdpServer start() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
        System.out.println("SDP server at " + getUrl());
        return this;
    }

    public String getUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
        System.out.println("SDP server stopped");
    }

    private void handle(HttpExchange ex) throws IOException {
        JSONObject res = new JSONObject();
        try {
            if ("/register".equals(ex.getRequestURI().getPath())) {
                register(params(read(ex.getRequestBody())), res);
            } else {
                query(params(ex.getRequestURI().getRawQuery()), res);
            }
        } catch (JSONException | NumberFormatException e) {
            res = new JSONObject();
            put(res, "status", 1);
            put(res, "status_msg", e.toString());
        }
        byte[] body = res.toString().getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private void register(Map<String, String> p, JSONObject res) throws JSONException {
        String apMac = p.get("apMac");
        if (apMac == null) {
            res.put("status", 1).put("status_msg", "apMac missing");
            return;
        }
        JSONObject box = new JSONObject();
        for (String f : BOX_FIELDS) {
            if (f.equals("Port") || f.equals("checkPort")) {
                box.put(f, Integer.parseInt(p.get(f)));
            } else {
                box.put(f, p.get(f) == null ? "" : p.get(f));
            }
        }
        synchronized (mBoxes) {
            List<JSONObject> list = mBoxes.computeIfAbsent(apMac.toLowerCase(), k -> new ArrayList<JSONObject>());
            list.removeIf(b -> b.optString("Name").equals(box.optString("Name"))
                    && b.optString("Type").equals(box.optString("Type")));
            list.add(box);
        }
        res.put("status", 0);
        System.out.println("SDP box " + box.optString("Name") + " " + box.optString("Type") + " at "
                + box.optString("Ip") + ":" + box.optInt("Port") + " (check " + box.optInt("checkPort") + ") of " + apMac);
    }

    private void query(Map<String, String> p, JSONObject res) throws JSONException {
        String apMac = p.get("apMac");
        if (apMac == null) {
            res.put("status", 1).put("status_msg", "apMac missing");
            return;
        }
        JSONArray data = new JSONArray();
        synchronized (mBoxes) {
            List<JSONObject> list = mBoxes.get(apMac.toLowerCase());
            if (list != null) {
                for (JSONObject b : list) {
                    data.put(b);
                }
            }
        }
        res.put("status", 0).put("data", data);
        System.out.println("SDP phone " + p.get("mac") + " of " + apMac + " asked: " + data.length() + " boxes");
    }

    private static Map<String, String> params(String s) throws IOException {
        Map<String, String> p = new HashMap<String, String>();
        if (s != null) {
            for (String kv : s.split("&")) {
                int eq = kv.indexOf('=');
                if (eq > 0) {
                    p.put(URLDecoder.decode(kv.substring(0, eq), "UTF-8"), URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return p;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static void put(JSONObject o, String k, Object v) {
        try {
            o.put(k, v);
        } catch (JSONException e) {
            // keys are fixed
        }
    }
}

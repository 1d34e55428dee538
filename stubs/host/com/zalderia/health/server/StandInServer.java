// Stand-in for the app's account server (the real one can't be had here): a small working HTTP server on
// 127.0.0.1 (JDK's HttpServer) that keeps accounts in memory and checks codes; point NetTools.baseUrl at url().
// Paths take form fields and answer {"code": int, "data": ...} (100000 = success). One handler per path.
// firmware(file) also serves the firmware description (a plist whose "url" names the file) and the file.
package com.zalderia.health.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

public class StandInServer {
    public static final int OK = 100000, NO_USER = 100002, USER_EXISTS = 100003, BAD_PASSWORD = 100004,
            BAD_CODE = 100007;

    /** username -> password */
    public final Map<String, String> accounts = new ConcurrentHashMap<String, String>();
    /** username -> the last code issued by /blvcode (also printed on stdout) */
    public final Map<String, String> codes = new ConcurrentHashMap<String, String>();
    private final Random random = new Random();
    private final HttpServer server;

    public StandInServer() throws IOException {
        this(0);
    }

    /** port 0 takes a free port */
    public StandInServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        route("/blvcode", new FormRoute() {
            int answer(Map<String, String> f) {
                String code = String.valueOf(100000 + random.nextInt(900000));
                codes.put(f.get("username"), code);
                System.out.println("code for " + f.get("username") + ": " + code);
                return OK;
            }
        });
        route("/register", new FormRoute() {
            int answer(Map<String, String> f) {
                String user = f.get("username");
                if (accounts.containsKey(user)) {
                    return USER_EXISTS;
                }
                if (!codes.remove(user, f.get("vcode"))) {
                    return BAD_CODE;
                }
                accounts.put(user, f.get("password"));
                return OK;
            }
        });
        route("/changePwd", new FormRoute() {
            int answer(Map<String, String> f) {
                String user = f.get("username");
                if (!accounts.containsKey(user)) {
                    return NO_USER;
                }
                if (!codes.remove(user, f.get("vcode"))) {
                    return BAD_CODE;
                }
                accounts.put(user, f.get("password"));
                return OK;
            }
        });
        route("/login", new FormRoute() {
            int answer(Map<String, String> f) {
                String password = accounts.get(f.get("username"));
                if (password == null) {
                    return NO_USER;
                }
                return password.equals(f.get("password")) ? OK : BAD_PASSWORD;
            }
        });
    }

    /** Serves the firmware description that the recovery screen fetches, and the firmware file it names. */
    public StandInServer firmware(final byte[] file) throws IOException {
        final byte[] plist = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><dict>"
                + "<key>url</key><string>" + url() + "/app_up/firmware.zip</string></dict></plist>").getBytes("UTF-8");
        route("/app_up/BL-P3.plist", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                send(ex, "application/xml", plist);
            }
        });
        route("/app_up/firmware.zip", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                send(ex, "application/zip", file);
            }
        });
        return this;
    }

    public void route(String path, HttpHandler handler) {
        server.createContext(path, handler);
    }

    public StandInServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** The root for NetTools.baseUrl, without a trailing slash. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public static void send(HttpExchange ex, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(200, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    /** A path that reads a url-encoded form and answers {"code": answer, "data": ""}. */
    abstract static class FormRoute implements HttpHandler {
        abstract int answer(Map<String, String> form);

        public void handle(HttpExchange ex) throws IOException {
            InputStream in = ex.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                body.write(buf, 0, n);
            }
            Map<String, String> form = new HashMap<String, String>();
            for (String pair : body.toString("UTF-8").split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                            URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
            int code = answer(form);
            send(ex, "application/json", ("{\"code\":" + code + ",\"data\":\"\"}").getBytes("UTF-8"));
        }
    }
}

// Stand-in for the tools web API behind the two host names in the tools' URLs, not that service:
// HTTPS on 127.0.0.1:443, answering from ../data.json and keeping feedback, uploaded logs and
// their params under target/tools-api/. Runs reach it through stubs/hosts and the build's trust store.
package toolsapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ToolsApiServer {
    static final File DATA = new File("stubs/tools-api/data.json");
    static final File OUT = new File("target/tools-api");
    private static HttpsServer server;

    /** Starts serving once per JVM; a port already taken means another class loader serves. */
    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        // The JDK's TLS sets up its curves on first use; done now, before Robolectric puts
        // Conscrypt first among the providers, where that setup would fail.
        ssl.createSSLEngine();
        try {
            server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        } catch (BindException e) {
            return;
        }
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/v2/", ToolsApiServer::handle);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    static void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String answer;
        try {
            answer = answer(exchange, body).toString();
        } catch (JSONException e) {
            answer = fail("bad request: " + e.getMessage()).toString();
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static JSONObject answer(HttpExchange exchange, byte[] body) throws IOException, JSONException {
        // The file is read again on every request instead of the service's own data, so edits to
        // data.json show on the next call without a restart.
        JSONObject data = new JSONObject(new String(Files.readAllBytes(DATA.toPath()), StandardCharsets.UTF_8));
        String query = exchange.getRequestURI().getRawQuery();
        switch (exchange.getRequestURI().getPath()) {
            case "/v2/query/info": {
                JSONObject app = data.getJSONObject("apps").optJSONObject(param(query, "appid"));
                return app == null ? fail("unknown appid") : ok(app);
            }
            case "/v2/query/pinfo": {
                JSONObject pos = data.getJSONObject("positions").optJSONObject(param(query, "posid"));
                return pos == null ? fail("unknown posid") : ok(new JSONObject().put("posid_info", pos));
            }
            case "/v2/query/config":
                return ok(new JSONObject().put("config", data.getJSONObject("config")));
            case "/v2/add/qa":
                return feedback(new JSONObject(new String(body, StandardCharsets.UTF_8)));
            case "/v2/uploadfile/":
                return upload(exchange.getRequestHeaders().getFirst("Content-Type"), body);
            default:
                return fail("unknown path");
        }
    }

    static JSONObject feedback(JSONObject qa) throws IOException, JSONException {
        for (String field : new String[]{"c_os", "c_pkgname", "appid", "qa_desc"}) {
            if (qa.optString(field).trim().isEmpty()) {
                return fail("missing " + field);
            }
        }
        double star = qa.optDouble("star", -1);
        if (star < 0 || star > 5) {
            return fail("star must be 0 to 5");
        }
        record("feedback.txt", qa.toString());
        return new JSONObject().put("ret", 0).put("data", "感谢您的反馈！");
    }

    /** Splits a multipart body into its "params" JSON and its "file", and keeps both. */
    static JSONObject upload(String contentType, byte[] body) throws IOException, JSONException {
        if (contentType == null || !contentType.contains("boundary=")) {
            return fail("multipart expected");
        }
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        // ISO-8859-1 maps each byte to one char, so the file's bytes come back unchanged.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String paramsText = null;
        JSONObject params = null;
        String fileName = null;
        String fileContent = null;
        for (String part : text.split(boundary)) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String headers = part.substring(0, split);
            // The CRLF before the next boundary belongs to the boundary, not to the value.
            String content = part.substring(split + 4, part.length() - (part.endsWith("\r\n") ? 2 : 0));
            if (headers.contains("name=\"params\"")) {
                paramsText = new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                params = new JSONObject(paramsText);
            } else if (headers.contains("name=\"file\"") && headers.contains("filename=\"")) {
                fileName = headers.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1");
                fileContent = content;
            }
        }
        if (params == null || params.optString("appid").isEmpty()) {
            return fail("missing params");
        }
        if (fileContent == null || fileContent.isEmpty()) {
            return fail("missing file");
        }
        File logs = new File(OUT, "logs");
        logs.mkdirs();
        // The id is a count of the files already kept in logs, not an id from the service: with an
        // empty folder the first upload gets 100001 and the second 100002, and clearing
        // target/tools-api starts the count again.
        String logId = String.valueOf(100001 + logs.list().length);
        Files.write(new File(logs, logId + "_" + new File(fileName).getName()).toPath(),
                fileContent.getBytes(StandardCharsets.ISO_8859_1));
        record("uploads.txt", paramsText);
        return new JSONObject().put("ret", 0).put("log_id", logId);
    }

    /** Appends one line to a record file under target/tools-api/. */
    static void record(String name, String line) throws IOException {
        OUT.mkdirs();
        Files.write(new File(OUT, name).toPath(), (line + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    static String param(String query, String name) {
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
                }
            }
        }
        return "";
    }

    static JSONObject ok(JSONObject data) throws JSONException {
        return new JSONObject().put("ret", 0).put("data", data);
    }

    /** The empty "data" makes the tools show their empty states. */
    static JSONObject fail(String msg) {
        try {
            return new JSONObject().put("ret", 1).put("msg", msg).put("data", new JSONObject());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}

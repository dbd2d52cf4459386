package pluginmanager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the plugin management server, for runs and tests. It answers POST /wlwdata from a
 * folder: action=PluginManagerBean.getAndroidPlugin gives the plugin list kept in the folder's
 * plugins.json (a JSON array of PLUGIN_NAME, PLUGIN_DESC, RESOURCE_PATH, PLUGIN_CLASS,
 * PLUGIN_METHOD, RESOURCE_VERSION), and action=PluginManagerBean.download with
 * data={"FILE_PATH":...} gives that file of the folder.
 * Run: java pluginmanager.PluginManagerServer &lt;port&gt; &lt;folder&gt;
 */
public class PluginManagerServer {

    private final HttpServer server;

    private final File folder;

    public PluginManagerServer(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/wlwdata", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        try {
            String action = form.get("action");
            if ("PluginManagerBean.getAndroidPlugin".equals(action)) {
                JSONObject result = new JSONObject();
                File list = new File(folder, "plugins.json");
                if (list.exists()) {
                    result.put("X_RESULTCODE", "0");
                    result.put("pluginList", new JSONArray(new String(Files.readAllBytes(list.toPath()), StandardCharsets.UTF_8)));
                } else {
                    result.put("X_RESULTCODE", "-1");
                    result.put("X_RESULTINFO", "no plugins.json in " + folder);
                }
                send(exchange, 200, result.toString().getBytes(StandardCharsets.UTF_8));
            } else if ("PluginManagerBean.download".equals(action)) {
                File file = new File(folder, new JSONObject(form.get("data")).getString("FILE_PATH"));
                if (file.isFile()) {
                    send(exchange, 200, Files.readAllBytes(file.toPath()));
                } else {
                    send(exchange, 404, ("no file " + file).getBytes(StandardCharsets.UTF_8));
                }
            } else {
                send(exchange, 400, ("unknown action " + action).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            send(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        new PluginManagerServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("plugin management server on 127.0.0.1:" + args[0] + " serving " + args[1]);
    }
}

// Stand-in for the model server (OpenAI-style POST .../chat/completions with image input and tool calls) and for
// DeepSeek's search endpoint (POST /v1/tools/search), on one port of this machine. The "model" reads the last
// image it is sent with Debian's tesseract and answers from what it read; search ranks the documents of a small
// file by the query's words. Keys are checked (401 otherwise).
//   java -cp target/test-classes:$(cat target/classpath.txt) standin.ModelServer <port> <model key> <search key> [documents]
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ModelServer {
    private final HttpServer http;
    private final String modelKey;
    private final String searchKey;
    private final JSONArray documents;
    /** Every chat request body, in arrival order: what the program sent. */
    public final List<JSONObject> received = new java.util.concurrent.CopyOnWriteArrayList<>();

    private ModelServer(int port, String modelKey, String searchKey, File documents) throws Exception {
        this.modelKey = modelKey;
        this.searchKey = searchKey;
        this.documents = new JSONArray(Files.readString(documents.toPath()));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", this::handle);
        http.start();
    }

    public static ModelServer start(int port, String modelKey, String searchKey, File documents) throws Exception {
        return new ModelServer(port, modelKey, searchKey, documents);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws Exception {
        ModelServer server = start(Integer.parseInt(args[0]), args[1], args[2],
                new File(args.length > 3 ? args[3] : "stubs/search-documents.json"));
        System.out.println("model: http://127.0.0.1:" + server.port() + "/v1  search: http://127.0.0.1:"
                + server.port() + "/v1/tools/search");
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            boolean search = path.equals("/v1/tools/search");
            if (!search && !path.endsWith("/chat/completions") || !exchange.getRequestMethod().equals("POST")) {
                error(exchange, 404, "not found");
                return;
            }
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (!("Bearer " + (search ? searchKey : modelKey)).equals(auth)) {
                error(exchange, 401, "invalid api key");
                return;
            }
            JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            send(exchange, 200, (search ? search(body) : complete(body)).toString());
        } catch (Exception error) {
            error(exchange, 400, String.valueOf(error));
        }
    }

    private JSONObject search(JSONObject body) throws Exception {
        List<String> words = words(body.getString("query"));
        List<JSONObject> ranked = new ArrayList<>();
        List<Integer> scores = new ArrayList<>();
        for (int index = 0; index < documents.length(); index++) {
            JSONObject document = documents.getJSONObject(index);
            String text = (document.getString("title") + " " + document.getString("summary")).toLowerCase(Locale.ROOT);
            int score = 0;
            for (String word : words) if (text.contains(word)) score++;
            if (score == 0) continue;
            int at = 0;
            while (at < scores.size() && scores.get(at) >= score) at++;
            ranked.add(at, document);
            scores.add(at, score);
        }
        JSONArray results = new JSONArray();
        for (int index = 0; index < Math.min(ranked.size(), body.optInt("count", 5)); index++) results.put(ranked.get(index));
        return new JSONObject().put("results", results);
    }

    /** Words of a query: runs of letters or digits, and each CJK character on its own. */
    private static List<String> words(String query) {
        List<String> words = new ArrayList<>();
        Matcher matcher = Pattern.compile("[\\p{IsHan}]|[\\p{L}\\p{N}]+").matcher(query.toLowerCase(Locale.ROOT));
        while (matcher.find()) words.add(matcher.group());
        return words;
    }

    /**
     * The model name in the body is never read, so any name is accepted, whereas the OpenAI API
     * refuses an unknown model.
     */
    private JSONObject complete(JSONObject body) throws Exception {
        received.add(body);
        JSONArray messages = body.getJSONArray("messages");
        String read = "";
        int history = 0;
        JSONObject toolResult = null;
        boolean code = false;
        for (int index = 0; index < messages.length(); index++) {
            JSONObject message = messages.getJSONObject(index);
            String role = message.getString("role");
            if (role.equals("assistant") && !message.has("tool_calls")) history++;
            if (role.equals("tool")) toolResult = new JSONObject(message.getString("content"));
            if (role.equals("user")) {
                toolResult = null;
                // Asked for the probe's six-digit code, it reads digits only, as the question says.
                code = message.toString().contains("六位数字");
                read = read(message.get("content"), code);
            }
        }
        String tool = null;
        JSONArray tools = body.optJSONArray("tools");
        for (int index = 0; tools != null && index < tools.length(); index++) {
            tool = tools.getJSONObject(index).getJSONObject("function").getString("name");
        }
        boolean toolsAllowed = !"none".equals(body.optString("tool_choice", "auto"));
        if ("ansit_confirm_vision".equals(tool)) {
            if (toolResult != null) return reply(new JSONObject().put("role", "assistant").put("content", toolResult.getString("code")));
            return call(tool, new JSONObject().put("code", read));
        }
        if (code) return reply(new JSONObject().put("role", "assistant").put("content", read));
        if ("web_search".equals(tool) && toolsAllowed && toolResult == null && !read.isBlank()) {
            String query = String.join(" ", words(read).subList(0, Math.min(6, words(read).size())));
            return call(tool, new JSONObject().put("query", query));
        }
        StringBuilder answer = new StringBuilder(read.isBlank() ? "图中没有可识别的文字" : "识别到：" + read);
        if (history > 0) answer.append("\n（结合上文 ").append(history).append(" 题）");
        JSONArray results = toolResult == null ? null : toolResult.optJSONArray("results");
        for (int index = 0; results != null && index < results.length(); index++) {
            answer.append("\n来源：").append(results.getJSONObject(index).getString("title"))
                    .append(' ').append(results.getJSONObject(index).getString("url"));
        }
        return reply(new JSONObject().put("role", "assistant").put("content", answer.toString()));
    }

    /** The text of the last image in a user message, as tesseract reads it. */
    private static String read(Object content, boolean digits) throws Exception {
        if (!(content instanceof JSONArray parts)) return "";
        String text = "";
        for (int index = 0; index < parts.length(); index++) {
            JSONObject part = parts.getJSONObject(index);
            if (!part.optString("type").equals("image_url")) continue;
            String url = part.getJSONObject("image_url").getString("url");
            File image = File.createTempFile("ansit-model", ".png");
            try {
                Files.write(image.toPath(), Base64.getDecoder().decode(url.substring(url.indexOf(',') + 1)));
                List<String> command = new ArrayList<>(List.of("tesseract", image.getPath(), "stdout"));
                if (digits) command.addAll(List.of("--psm", "7", "-c", "tessedit_char_whitelist=0123456789"));
                Process tesseract = new ProcessBuilder(command).start();
                text = new String(tesseract.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim()
                        .replaceAll("\\s+", digits ? "" : " ");
                tesseract.waitFor();
            } finally {
                image.delete();
            }
        }
        return text;
    }

    private static JSONObject call(String name, JSONObject arguments) throws Exception {
        JSONObject call = new JSONObject().put("id", "call_" + name).put("type", "function")
                .put("function", new JSONObject().put("name", name).put("arguments", arguments.toString()));
        return reply(new JSONObject().put("role", "assistant").put("content", JSONObject.NULL)
                .put("tool_calls", new JSONArray().put(call)));
    }

    /**
     * finish_reason is "stop" even when the message carries tool calls, where the OpenAI API gives
     * "tool_calls". There is also no id, created or usage field.
     */
    private static JSONObject reply(JSONObject message) throws Exception {
        return new JSONObject().put("choices", new JSONArray().put(new JSONObject().put("index", 0)
                .put("message", message).put("finish_reason", "stop")));
    }

    private static void error(HttpExchange exchange, int status, String message) throws IOException {
        // The error is a bare string under "error", where the OpenAI API puts an object with a
        // message field there.
        send(exchange, status, "{\"error\":" + JSONObject.quote(message) + "}");
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }
}

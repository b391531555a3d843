package ltd.tgwgroup.ansit;

import java.io.File;
import java.net.URI;

import org.json.JSONObject;

final class ApiConfig {
    static final String FILE_NAME = "api-config.json";
    final String address;
    final String key;
    final String model;
    final String endpoint;

    /**
     * Fields are stored trimmed. The key may not contain control characters, and the model name
     * must be 1 to 200 chars without them.
     */
    ApiConfig(String address, String key, String model) throws Invalid {
        this.address = address.trim();
        this.key = key.trim();
        this.model = model.trim();

        if (this.address.isEmpty()) throw new Invalid("请填写接口地址");
        if (this.key.isEmpty() || this.key.chars().anyMatch(Character::isISOControl)) {
            throw new Invalid("请填写有效的 API Key");
        }
        if (this.model.isEmpty() || this.model.length() > 200 || this.model.chars().anyMatch(Character::isISOControl)) {
            throw new Invalid("请填写模型名称");
        }

        try {
            URI uri = new URI(this.address);
            // Only http or https with a host is accepted, with no user info, query or fragment.
            // Any parse failure yields the same Invalid message.
            if ((!"https".equalsIgnoreCase(uri.getScheme()) && !"http".equalsIgnoreCase(uri.getScheme()))
                    || uri.getHost() == null || uri.getUserInfo() != null
                    || uri.getQuery() != null || uri.getFragment() != null) throw new Exception();
            String withoutSlash = this.address.replaceAll("/+$", "");
            if (withoutSlash.endsWith("/chat/completions")) {
                endpoint = withoutSlash;
            } else {
                String path = uri.getPath();
                // Trailing slashes are stripped first. A bare host gets /v1/chat/completions,
                // while any other path gets /chat/completions, so /api/ becomes
                // /api/chat/completions.
                endpoint = withoutSlash + (path == null || path.isEmpty() || path.equals("/")
                        ? "/v1/chat/completions" : "/chat/completions");
            }
        } catch (Exception ignored) {
            throw new Invalid("地址须为 HTTP(S) 基础地址或完整 /chat/completions 地址，不含查询参数");
        }
    }

    JSONObject json() throws Exception {
        return new JSONObject().put("address", address).put("key", key).put("model", model);
    }

    static ApiConfig read(File file) throws Exception {
        if (!file.isFile()) throw new Invalid("请先在 AnsIt 保存地址、API Key 和模型名称");
        JSONObject stored = PrivateSettings.read(file, 16_384);
        // Stored values pass back through the constructor, so a saved file is validated the same
        // way as fresh input.
        return new ApiConfig(stored.getString("address"), stored.getString("key"), stored.getString("model"));
    }

    static final class Invalid extends Exception {
        Invalid(String message) { super(message); }
    }
}

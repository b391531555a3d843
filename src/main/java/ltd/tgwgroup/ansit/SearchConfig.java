package ltd.tgwgroup.ansit;

import java.io.File;

import org.json.JSONObject;

final class SearchConfig {
    static final String FILE_NAME = "search-config.json";
    final boolean enabled;
    final String key;

    /**
     * The key is stored trimmed. An enabled search needs a key without control characters; a
     * disabled one keeps whatever key was typed.
     */
    SearchConfig(boolean enabled, String key) throws ApiConfig.Invalid {
        this.enabled = enabled;
        this.key = key.trim();
        if (enabled && (this.key.isEmpty() || this.key.chars().anyMatch(Character::isISOControl))) {
            throw new ApiConfig.Invalid("请填写有效的 DeepSeek API Key");
        }
    }

    static SearchConfig disabled() {
        try {
            return new SearchConfig(false, "");
        } catch (ApiConfig.Invalid impossible) {
            throw new AssertionError(impossible);
        }
    }

    JSONObject json() throws Exception {
        return new JSONObject().put("enabled", enabled).put("key", key);
    }

    /**
     * A missing file means search is off; a file that cannot be read or parsed throws.
     */
    static SearchConfig read(File file) throws Exception {
        if (!file.isFile()) return disabled();
        JSONObject stored = PrivateSettings.read(file, 16_384);
        return new SearchConfig(stored.getBoolean("enabled"), stored.getString("key"));
    }
}

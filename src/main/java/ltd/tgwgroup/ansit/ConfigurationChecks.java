package ltd.tgwgroup.ansit;

import java.io.File;

import org.json.JSONObject;

final class ConfigurationChecks {
    interface Probes { VisionProbe create(); }
    interface Publisher { void write(File target, JSONObject value) throws Exception; }
    private final Probes probes;
    private final String searchEndpoint;
    private final Publisher publisher;
    ConfigurationChecks() { this(VisionProbe::create, DeepSeekSearch.endpoint()); }
    ConfigurationChecks(Probes probes, String searchEndpoint) { this(probes, searchEndpoint, PrivateSettings::write); }
    ConfigurationChecks(Probes probes, String searchEndpoint,
                        Publisher publisher) {
        this.probes = probes;
        this.searchEndpoint = searchEndpoint;
        this.publisher = publisher;
    }
    String saveModel(LlmCall call, ApiConfig config, boolean vision, File target)
            throws Exception {
        call.limitSeconds(120);
        // The settings are written only if both model() and check() return normally. Any exception
        // leaves the target file untouched.
        String result = model(call, config, vision); call.check();
        publisher.write(target, config.json());
        return result;
    }
    String saveSearch(LlmCall call, SearchConfig config, ApiConfig model,
                      File target) throws Exception {
        call.limitSeconds(120);
        String result = search(call, config, model); call.check();
        publisher.write(target, config.json());
        return result;
    }
    String model(LlmCall call, ApiConfig config, boolean vision) throws Exception {
        call.verifyModel(config, probes.create(), vision);
        return vision ? "图片输入与工具调用检测通过" : "图片输入检测通过";
    }
    String search(LlmCall call, SearchConfig config, ApiConfig model) throws Exception {
        // When search is disabled, it returns without any network request.
        if (!config.enabled) return "搜索已关闭（未发起网络检测）";
        // One result is requested. An empty result list still counts as a working endpoint.
        JSONObject result = new DeepSeekSearch(call, config.key, searchEndpoint)
                .search("DeepSeek 官方 API 文档", 1);
        String baseResult = result.getJSONArray("results").length() > 0
                ? "搜索接口检测通过" : "搜索接口响应正常（测试查询暂无匹配结果）";
        // When a model config is given, the main model is also verified with tool support
        // required.
        if (config.enabled && model != null) {
            call.verifyModel(model, probes.create(), true);
            return baseResult + "，主模型图片与工具调用检测通过";
        }
        return baseResult + (config.enabled ? "；请再检测保存模型配置以确认工具能力" : "");
    }
}

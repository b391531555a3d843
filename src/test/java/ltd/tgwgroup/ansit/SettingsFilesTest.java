/*
 * Robolectric tests of the app's settings files: values written through PrivateSettings come back
 * through each config's read, already trimmed and completed. Bad values are refused either when a
 * config is built or when a stored file is read.
 */
package ltd.tgwgroup.ansit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsFilesTest {
    private final File dir = RuntimeEnvironment.getApplication().getFilesDir();

    @Test
    public void settingsRoundTripThroughPrivateFiles() throws Exception {
        File api = new File(dir, ApiConfig.FILE_NAME);
        PrivateSettings.write(api, new ApiConfig(" http://127.0.0.1:9/ ", " k1 ", "m").json());
        ApiConfig readApi = ApiConfig.read(api);
        assertEquals("http://127.0.0.1:9/v1/chat/completions", readApi.endpoint);
        assertEquals("k1", readApi.key);

        File search = new File(dir, SearchConfig.FILE_NAME);
        // Before anything is written, search reads as disabled.
        assertFalse(SearchConfig.read(search).enabled);
        PrivateSettings.write(search, new SearchConfig(true, "s1").json());
        assertTrue(SearchConfig.read(search).enabled);
        assertEquals("s1", SearchConfig.read(search).key);

        File trigger = new File(dir, TriggerConfig.FILE_NAME);
        PrivateSettings.write(trigger, new TriggerConfig(1200, true).json());
        assertEquals(1200, TriggerConfig.read(trigger).holdMillis);
        assertTrue(TriggerConfig.read(trigger).swapTaps);
    }

    @Test
    public void badSettingsAreRefused() throws Exception {
        // A blank search key is refused with the same exception type the API config uses.
        assertThrows(ApiConfig.Invalid.class, () -> new SearchConfig(true, " "));
        File big = new File(dir, "big.json");
        // The content stays valid JSON padded with 2000 spaces, and any exception type passes.
        Files.writeString(big.toPath(), "{\"holdMillis\":650," + " ".repeat(2000) + "}");
        assertThrows(Exception.class, () -> TriggerConfig.read(big));
        File stored = new File(dir, ApiConfig.FILE_NAME);
        PrivateSettings.write(stored, new JSONObject().put("address", "ftp://x").put("key", "k").put("model", "m"));
        // The ftp address is refused by read itself, not only by the constructor, since the file
        // was written as raw JSON.
        assertThrows(ApiConfig.Invalid.class, () -> ApiConfig.read(stored));
    }
}

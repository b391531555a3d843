package ltd.tgwgroup.ansit;

import android.system.Os;
import android.util.AtomicFile;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * The app's settings files: owner-only, read with a size cap, written whole or not at all.
 */
final class PrivateSettings {
    static JSONObject read(File file, int maxBytes) throws Exception {
        try (FileInputStream input = new FileInputStream(file)) {
            // One byte past the cap tells an oversized file from one that fits exactly.
            byte[] bytes = StreamCompat.readNBytes(input, maxBytes + 1);
            if (bytes.length > maxBytes) throw new IOException("Settings file too large: " + file.getName());
            return new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        }
    }

    static void write(File target, JSONObject value) throws Exception {
        AtomicFile atomic = new AtomicFile(target);
        FileOutputStream out = atomic.startWrite();
        try {
            // owner read/write only (0600), set before any bytes are written
            Os.fchmod(out.getFD(), 384);
            out.write(value.toString().getBytes(StandardCharsets.UTF_8));
            atomic.finishWrite(out);
        } catch (Exception error) {
            // The previous file stays intact.
            atomic.failWrite(out);
            throw error;
        }
    }

    private PrivateSettings() {}
}

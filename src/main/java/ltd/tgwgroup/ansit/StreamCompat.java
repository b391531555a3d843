/*
 * Reads up to maxBytes from a stream, stopping early at end of stream, and returns exactly the
 * bytes read; a limit of zero returns an empty array without reading.
 */
package ltd.tgwgroup.ansit;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

final class StreamCompat {
    static byte[] readNBytes(InputStream input, int maxBytes) throws IOException {
        if (maxBytes < 0) throw new IllegalArgumentException("Negative read limit");
        var output = new ByteArrayOutputStream(Math.min(maxBytes, 4096));
        var buffer = new byte[Math.min(maxBytes, 4096)];
        while (output.size() < maxBytes) {
            // Each read asks for at most the remaining count, e.g. a 10000 limit reads 4096, 4096,
            // then 1808.
            int read = input.read(buffer, 0, Math.min(buffer.length, maxBytes - output.size()));
            if (read < 0) break;
            if (read == 0) {
                // A zero-length read is not end of stream; fall back to a single blocking byte read.
                int value = input.read();
                if (value < 0) break;
                output.write(value);
            } else output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    private StreamCompat() {}
}

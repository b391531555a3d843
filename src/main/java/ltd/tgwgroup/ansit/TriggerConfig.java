/*
 * Holds the hold threshold in milliseconds, limited to 200–3000, and whether taps are swapped, and
 * loads both from a small JSON file. A missing file yields 650 ms without swap.
 */
package ltd.tgwgroup.ansit;

import java.io.File;

import org.json.JSONObject;

final class TriggerConfig {
    static final String FILE_NAME = "trigger-config.json";
    static final int DEFAULT_MS = 650;
    static final int MIN_MS = 200;
    static final int MAX_MS = 3_000;

    final int holdMillis;
    final boolean swapTaps;

    TriggerConfig(int holdMillis) throws Invalid {
        this(holdMillis, false);
    }

    TriggerConfig(int holdMillis, boolean swapTaps) throws Invalid {
        if (holdMillis < MIN_MS || holdMillis > MAX_MS) throw new Invalid();
        this.holdMillis = holdMillis;
        this.swapTaps = swapTaps;
    }

    static TriggerConfig read(File file) throws Exception {
        if (!file.isFile()) return new TriggerConfig(DEFAULT_MS);
        var root = PrivateSettings.read(file, 1024);
        Object value = root.get("holdMillis");
        // Fractional or out-of-int values fail the round-trip test: 650.5 becomes 650, which
        // differs, so it is rejected. The range itself is checked by the constructor.
        if (!(value instanceof Number number) || number.doubleValue() != number.intValue()) throw new Invalid();
        boolean swap = root.has("swapTaps") ? root.get("swapTaps") instanceof Boolean b ? b : invalid() : false;
        return new TriggerConfig(number.intValue(), swap);
    }

    /**
     * Declared as returning boolean only so it can sit in the ternary above; it always throws.
     */
    private static boolean invalid() throws Invalid { throw new Invalid(); }

    JSONObject json() throws Exception {
        return new JSONObject().put("holdMillis", holdMillis).put("swapTaps", swapTaps);
    }

    static final class Invalid extends Exception {
        Invalid() { super("触发阈值须为 200–3000 的整数毫秒"); }
    }
}

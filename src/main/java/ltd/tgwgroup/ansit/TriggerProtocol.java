/*
 * Builds and parses space-separated text messages for a trigger handshake. A readiness message
 * carries an instance id, a hold time in milliseconds, a mode flag and a mode token; a next
 * message carries an instance id, a token and a single or double tap. Each builder throws
 * IllegalArgumentException on a bad field, while its parser returns null for any malformed
 * payload. Builders and parsers apply the same field rules, and the hold bounds come from
 * TriggerConfig.
 */
package ltd.tgwgroup.ansit;

final class TriggerProtocol {
    static final String READY = "ANSIT_TRIGGER_READY";
    static final String UNAVAILABLE = "ANSIT_TRIGGER_UNAVAILABLE";
    static final String PREPARE = "TRIGGER_PREPARE";
    static final String NEXT = "TRIGGER_NEXT";

    private TriggerProtocol() { }

    record Ready(String instance, int holdMillis, boolean mode, long modeToken) {
        Ready(String instance, int holdMillis) {
            this(instance, holdMillis, false, 0L);
        }
    }
    record Next(String instance, long modeToken, boolean doubleTap) { }

    static boolean validInstance(String instance) {
        return instance != null && instance.matches("[A-Za-z0-9_-]{1,80}");
    }
    static String ready(String instance, int holdMillis, boolean mode, long modeToken) {
        if (!validInstance(instance) || holdMillis < TriggerConfig.MIN_MS || holdMillis > TriggerConfig.MAX_MS ||
                (mode ? modeToken <= 0 : modeToken != 0)) {
            throw new IllegalArgumentException("Invalid trigger readiness");
        }
        // Mode is written as 1 or 0, giving five fields, which is the count parseReady expects.
        return READY + " " + instance + " " + holdMillis + " " + (mode ? 1 : 0) + " " + modeToken;
    }
    static Ready parseReady(String payload) {
        if (payload == null) return null;
        // A limit of -1 keeps trailing empty strings, so a payload ending in a space yields an
        // extra empty part and fails the length check instead of being silently trimmed.
        String[] parts = payload.split(" ", -1);
        if (parts.length != 5 || !parts[0].equals(READY) || !validInstance(parts[1])) return null;
        try {
            int hold = Integer.parseInt(parts[2]);
            if (hold < TriggerConfig.MIN_MS || hold > TriggerConfig.MAX_MS) return null;
            boolean mode;
            if ("1".equals(parts[3])) {
                mode = true;
            } else if ("0".equals(parts[3])) {
                mode = false;
            } else {
                return null;
            }
            long modeToken = Long.parseLong(parts[4]);
            // Negative tokens are rejected first; the rest enforces the same mode and token
            // pairing that ready() checks.
            if (modeToken < 0 || (mode && modeToken == 0) || (!mode && modeToken != 0)) return null;
            return new Ready(parts[1], hold, mode, modeToken);
        } catch (NumberFormatException unused) {
            return null;
        }
    }
    static String next(String instance, long modeToken, boolean doubleTap) {
        if (!validInstance(instance) || modeToken <= 0) throw new IllegalArgumentException("Invalid trigger next");
        return NEXT + " " + instance + " " + modeToken + " " + (doubleTap ? "double" : "single");
    }
    static Next parseNext(String payload) {
        if (payload == null) return null;
        String[] parts = payload.split(" ", -1);
        if (parts.length != 4 || !parts[0].equals(NEXT) || !validInstance(parts[1])) return null;
        try {
            long modeToken = Long.parseLong(parts[2]);
            if (modeToken <= 0) return null;
            if ("double".equals(parts[3])) return new Next(parts[1], modeToken, true);
            // Any tap word other than "single" or "double", including a change in case, returns
            // null.
            return "single".equals(parts[3]) ? new Next(parts[1], modeToken, false) : null;
        } catch (NumberFormatException unused) {
            return null;
        }
    }
    /**
     * True only for an exact match of the prefix followed directly by a valid instance, for
     * example prefix "A:" and instance "x1" against "A:x1".
     */
    static boolean current(String candidate, String prefix, String instance) {
        return validInstance(instance) && (prefix + instance).equals(candidate);
    }
    static String confirmed(String instance) { return "ANSIT_TRIGGER_CONFIRMED " + instance; }
    static String quiet(String instance) { return "ANSIT_TRIGGER_QUIET " + instance; }
}

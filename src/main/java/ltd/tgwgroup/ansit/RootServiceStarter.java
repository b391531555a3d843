package ltd.tgwgroup.ansit;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/**
 * The app's side of the root service: root through su, the service started with app_process from
 * the installed APK, and asked over dev.ansit.control (only a root-owned peer is believed).
 */
public final class RootServiceStarter {
    static final String MAIN_CLASS = "ltd.tgwgroup.ansit.RootService";
    static final String STATUS = "STATUS";
    static final String STATUS_REPLY = "ANSIT_STATUS";
    static final String STOP = "STOP";
    static final String REFRESH_OVERLAY = "OVERLAY_REFRESH";
    static final String CLEAR_OVERLAY = "OVERLAY_CLEAR";
    static final String HOOK = "HOOK";
    static final String OK = "ANSIT_OK";
    private static final long START_MILLIS = 90_000;
    private static final long STOP_MILLIS = 15_000;

    public enum State { UNKNOWN, STOPPED, RUNNING }

    public static final class Snapshot {
        final State state;
        final String instance;
        /** The running service was started from the installed APK. */
        final boolean serviceCurrent;
        /** The SystemUI hook that reported to the service was loaded from the installed APK. */
        final boolean hookCurrent;

        Snapshot(State state, String instance, boolean serviceCurrent, boolean hookCurrent) {
            this.state = state;
            this.instance = instance;
            this.serviceCurrent = serviceCurrent;
            this.hookCurrent = hookCurrent;
        }
    }

    /** su is missing or refused. */
    static final class RootUnavailable extends IOException {
        RootUnavailable(String message) { super(message); }
    }

    static Snapshot inspect(String apk) throws Exception {
        requireRoot();
        return status(apk);
    }

    /**
     * Returns the running instance if there is one; otherwise starts the service and waits until
     * it answers. The service's settings are the app's files dir, where the log lives.
     */
    static Snapshot start(String apk, File logFile) throws Exception {
        requireRoot();
        Snapshot running = status(apk);
        if (running.state == State.RUNNING) return running;
        su("CLASSPATH=" + quote(apk) + " nohup app_process /system/bin " + MAIN_CLASS + " " + quote(apk)
                + " " + quote(logFile.getParent()) + " > " + quote(logFile.getPath()) + " 2>&1 &");
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(START_MILLIS);
        while (System.nanoTime() < deadline) {
            Thread.sleep(250);
            Snapshot snapshot = status(apk);
            if (snapshot.state == State.RUNNING) return snapshot;
        }
        throw new IOException("服务未能启动：" + tail(logFile));
    }

    static Snapshot stop(String apk) throws Exception {
        requireRoot();
        if (TriggerClient.request(STOP, 5_000) != null) {
            long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(STOP_MILLIS);
            while (TriggerClient.request(STATUS, 1_000) != null) {
                if (System.nanoTime() >= deadline) throw new IOException("服务未能停止");
                Thread.sleep(100);
            }
        }
        return new Snapshot(State.STOPPED, null, false, false);
    }

    /** Asks the running service to redraw its answer box from the saved layout. */
    static void refreshOverlay(String apk) throws IOException {
        if (!OK.equals(TriggerClient.request(REFRESH_OVERLAY, 2_000))) throw new IOException("服务未运行");
    }

    /** Clears the answer box before the layout editor opens; with no service there is none. */
    static void prepareAdjustment(String apk) {
        TriggerClient.request(CLEAR_OVERLAY, 2_000);
    }

    static void restartSystemUi(String apk) throws Exception {
        requireRoot();
        su("killall com.android.systemui");
    }

    private static Snapshot status(String apk) throws IOException {
        String reply = TriggerClient.request(STATUS, 2_000);
        String[] parts = reply == null ? new String[0] : reply.split(" ", -1);
        if (parts.length != 4 || !parts[0].equals(STATUS_REPLY)) return new Snapshot(State.STOPPED, null, false, false);
        String installed = BuildIdentity.digest(apk);
        return new Snapshot(State.RUNNING, parts[1], installed.equals(parts[2]), installed.equals(parts[3]));
    }

    private static void requireRoot() throws IOException {
        String id;
        try {
            id = su("id -u");
        } catch (RootUnavailable error) {
            throw error;
        } catch (IOException error) {
            throw new RootUnavailable("未获得 Root 权限：" + error.getMessage());
        }
        if (!id.trim().equals("0")) throw new RootUnavailable("未获得 Root 权限");
    }

    /** Runs command with su -c and returns its output; a missing su or a failure throws. */
    private static String su(String command) throws IOException {
        Process process;
        try {
            process = new ProcessBuilder("su", "-c", command).redirectErrorStream(true).start();
        } catch (IOException missing) {
            throw new RootUnavailable("未找到 su，设备可能未 Root");
        }
        try (InputStream input = process.getInputStream()) {
            String output = new String(StreamCompat.readNBytes(input, 16_384), StandardCharsets.UTF_8);
            if (!process.waitFor(30, TimeUnit.SECONDS)) {
                process.destroy();
                throw new IOException("su 无响应");
            }
            if (process.exitValue() != 0) throw new IOException(output.trim() + "（退出码 " + process.exitValue() + "）");
            return output;
        } catch (InterruptedException interrupted) {
            process.destroy();
            Thread.currentThread().interrupt();
            throw new IOException("su 被中断");
        }
    }

    private static String quote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

    /** The log's last lines, or a note that there is none. */
    private static String tail(File logFile) {
        try (FileInputStream input = new FileInputStream(logFile)) {
            long skip = logFile.length() - 2_000;
            if (skip > 0) input.skip(skip);
            String text = new String(StreamCompat.readNBytes(input, 2_000), StandardCharsets.UTF_8).trim();
            return text.isEmpty() ? "日志为空" : text;
        } catch (IOException error) {
            return "无日志";
        }
    }

    private RootServiceStarter() {}
}

package ltd.tgwgroup.ansit;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * The hook's standing line to the root service, on a thread of its own so SystemUI's main thread
 * never waits: it reports the digest of the APK the hook was loaded from and, when the service
 * says an instance went quiet, stops that instance at the gate. While no service runs it retries.
 */
final class HookStatus {
    private static final TriggerGate GATE = new TriggerGate();
    private static final long RETRY_MILLIS = 2_000;
    private static Thread thread;

    /** The one gate of this process. */
    static TriggerGate gate() {
        return GATE;
    }

    static synchronized void start(String loadedApk) {
        if (thread != null) return;
        thread = new Thread(() -> run(loadedApk), "AnsIt hook status");
        thread.setDaemon(true);
        thread.start();
    }

    private static void run(String loadedApk) {
        String digest;
        try {
            digest = BuildIdentity.digest(loadedApk);
        } catch (Exception error) {
            digest = "-";
        }
        while (true) {
            listen(digest);
            try {
                Thread.sleep(RETRY_MILLIS);
            } catch (InterruptedException stopped) {
                return;
            }
        }
    }

    private static void listen(String digest) {
        try (var socket = new LocalSocket()) {
            socket.connect(new LocalSocketAddress("dev.ansit.control", LocalSocketAddress.Namespace.ABSTRACT));
            // Only a root-owned service is believed.
            if (socket.getPeerCredentials().getUid() != 0) return;
            socket.getOutputStream().write((RootServiceStarter.HOOK + " " + digest + "\n")
                    .getBytes(StandardCharsets.UTF_8));
            var reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            if (!RootServiceStarter.OK.equals(reader.readLine())) return;
            String quiet = TriggerProtocol.quiet("");
            for (String line; (line = reader.readLine()) != null; ) {
                if (line.startsWith(quiet)) GATE.stopped(line.substring(quiet.length()));
            }
        } catch (Exception ignored) {
            // No service, or it went away: retried by the caller.
        }
    }

    private HookStatus() {}
}

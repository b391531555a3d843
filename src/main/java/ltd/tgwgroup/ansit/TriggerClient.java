/*
 * Sends one-line UTF-8 text commands to a local control service over an abstract-namespace socket
 * and returns the first reply line. Each call opens and closes its own connection, and the public
 * helpers validate the instance before sending anything.
 */
package ltd.tgwgroup.ansit;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

final class TriggerClient {
    static TriggerProtocol.Ready prepare() {
        return TriggerProtocol.parseReady(request(TriggerProtocol.PREPARE));
    }

    static boolean confirm(String instance) {
        // A null reply from a timeout or a refused peer never equals the expected confirmation, so
        // it counts as unconfirmed.
        return TriggerProtocol.validInstance(instance)
                && TriggerProtocol.confirmed(instance).equals(request("TRIGGER_CHECK " + instance));
    }

    static void toggle(String instance) {
        if (TriggerProtocol.validInstance(instance)) {
            request("TOGGLE " + instance);
        }
    }

    static void next(String instance, long token, boolean secondary) {
        if (TriggerProtocol.validInstance(instance) && token > 0)
            request(TriggerProtocol.next(instance, token, secondary));
    }

    private static String request(String command) {
        return request(command, 300);
    }

    static String request(String command, int timeoutMillis) {
        try (var socket = new LocalSocket()) {
            socket.connect(new LocalSocketAddress("dev.ansit.control",
                    LocalSocketAddress.Namespace.ABSTRACT));
            // Only talk to a root-owned service.
            if (socket.getPeerCredentials().getUid() != 0) return null;
            // The hook's 300ms read timeout bounds how long the single io thread can be held by
            // one request.
            socket.setSoTimeout(timeoutMillis);
            // readLine returns null if the service closes the connection without sending a line.
            socket.getOutputStream().write((command + "\n").getBytes(StandardCharsets.UTF_8));
            return new BufferedReader(new InputStreamReader(
                    socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
        } catch (Exception ignored) {
            // Connection, timeout and I/O failures all collapse to null, so callers cannot tell
            // them apart.
            return null;
        }
    }

    private TriggerClient() {}
}

// Stand-in for Android's local sockets under Robolectric, which leaves Os.socket a no-op: LocalSocket and
// LocalServerSocket run over this machine's Unix domain sockets (junixsocket), in the abstract namespace as on a
// phone, with the real peer's credentials, so the app, the root service and the hook can talk across JVMs.
package standin;

import android.net.Credentials;
import android.net.LocalSocketAddress;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketOptions;

import org.newsclub.net.unix.AFUNIXServerSocket;
import org.newsclub.net.unix.AFUNIXSocket;
import org.newsclub.net.unix.AFUNIXSocketAddress;
import org.newsclub.net.unix.AFUNIXSocketCredentials;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(className = "android.net.LocalSocketImpl", isInAndroidSdk = false)
public class ShadowLocalSocketImpl {
    private AFUNIXSocket socket;
    private AFUNIXServerSocket server;

    @Implementation
    protected void create(int type) {}

    @Implementation
    protected void connect(LocalSocketAddress address, int timeout) throws IOException {
        socket = AFUNIXSocket.connectTo(address(address));
    }

    @Implementation
    protected void bind(LocalSocketAddress address) throws IOException {
        server = AFUNIXServerSocket.bindOn(address(address));
    }

    @Implementation
    protected void listen(int backlog) {}

    @Implementation
    protected void accept(@org.robolectric.annotation.ClassName("android.net.LocalSocketImpl") Object accepted) throws IOException {
        AFUNIXSocket client = server.accept();
        ((ShadowLocalSocketImpl) Shadow.extract(accepted)).socket = client;
    }

    @Implementation
    protected InputStream getInputStream() throws IOException {
        return connected().getInputStream();
    }

    @Implementation
    protected OutputStream getOutputStream() throws IOException {
        return connected().getOutputStream();
    }

    @Implementation
    protected void setOption(int option, Object value) throws IOException {
        // Only the receive timeout is applied; other options are dropped, unlike Android's
        // LocalSocketImpl, which also sets buffer sizes and linger.
        if (option == SocketOptions.SO_TIMEOUT) connected().setSoTimeout((Integer) value);
    }

    @Implementation
    protected Credentials getPeerCredentials() throws IOException {
        AFUNIXSocketCredentials peer = connected().getPeerCredentials();
        return new Credentials((int) peer.getPid(), (int) peer.getUid(), (int) peer.getGid());
    }

    @Implementation
    protected void shutdownInput() throws IOException {
        connected().shutdownInput();
    }

    @Implementation
    protected void shutdownOutput() throws IOException {
        connected().shutdownOutput();
    }

    @Implementation
    protected void close() throws IOException {
        if (socket != null) socket.close();
        if (server != null) server.close();
    }

    private AFUNIXSocket connected() throws IOException {
        if (socket == null) throw new IOException("socket not connected");
        return socket;
    }

    private static AFUNIXSocketAddress address(LocalSocketAddress address) throws IOException {
        // Android also reaches reserved and filesystem names; here those throw.
        if (address.getNamespace() != LocalSocketAddress.Namespace.ABSTRACT) {
            throw new IOException("only the abstract namespace is stood in for");
        }
        return AFUNIXSocketAddress.inAbstractNamespace(address.getName());
    }
}

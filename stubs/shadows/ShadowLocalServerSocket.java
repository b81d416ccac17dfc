/*
 * A stand-in for Android's local sockets under Robolectric: a server socket is a JDK Unix-domain
 * socket at a file of its name in one temporary folder; the name stays taken while it is open.
 */
package shadows;

import android.net.LocalServerSocket;
import android.net.LocalSocket;

import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(LocalServerSocket.class)
public class ShadowLocalServerSocket {

    private static Path folder;
    private static final Map<Path, ServerSocketChannel> bound = new HashMap<>();
    private ServerSocketChannel channel;

    static Path path(String name) throws IOException {
        if (folder == null)
            folder = Files.createTempDirectory("local-sockets");
        return folder.resolve(name);
    }

    @Implementation
    protected void __constructor__(String name) throws IOException {
        Path path = path(name);
        channel = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        channel.bind(UnixDomainSocketAddress.of(path));
        bound.put(path, channel);
    }

    @Implementation
    protected LocalSocket accept() throws IOException {
        LocalSocket socket = new LocalSocket();
        ((ShadowLocalSocket) Shadow.extract(socket)).channel = channel.accept();
        return socket;
    }

    /** Called when a test ends: closes every server socket and frees its name. */
    public static void reset() throws IOException {
        for (Map.Entry<Path, ServerSocketChannel> entry : bound.entrySet()) {
            entry.getValue().close();
            Files.delete(entry.getKey());
        }
        bound.clear();
    }
}

/* A stand-in for Android's local sockets under Robolectric: a JDK Unix-domain socket at a file of its name. */
package shadows;

import android.net.LocalServerSocket;
import android.net.LocalSocket;

import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(LocalServerSocket.class)
public class ShadowLocalServerSocket {

    private static Path folder;
    private static final List<ShadowLocalServerSocket> bound = new ArrayList<>();
    private Path path;
    private ServerSocketChannel channel;

    static Path path(String name) throws IOException {
        if (folder == null)
            folder = Files.createTempDirectory("local-sockets");
        return folder.resolve(name);
    }

    @Implementation
    protected void __constructor__(String name) throws IOException {
        path = path(name);
        channel = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        // Binds a file in a temporary folder, unlike Android, which puts a name given this way in
        // the Linux abstract namespace with no file.
        channel.bind(UnixDomainSocketAddress.of(path));
        bound.add(this);
    }

    @Implementation
    protected LocalSocket accept() throws IOException {
        LocalSocket socket = new LocalSocket();
        ((ShadowLocalSocket) Shadow.extract(socket)).channel = channel.accept();
        return socket;
    }

    @Implementation
    protected void close() throws IOException {
        channel.close();
        Files.deleteIfExists(path);
    }

    /** Called when a test ends: closes every server socket. */
    public static void reset() throws IOException {
        for (ShadowLocalServerSocket socket : bound)
            socket.close();
        bound.clear();
    }
}

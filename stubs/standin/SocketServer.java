// Stand-in for the pad's socket server (the one MyService connects to at Constants.SOCKET_HOST/SOCKET_PORT),
// which this machine lacks: the project's own MiniConnector on loopback, printing each packet it receives.
package standin;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.braletor.connector.MiniConnector;
import org.braletor.connector.bean.IoSession;
import org.braletor.connector.handler.EventHandler;
import org.braletor.connector.utils.PackAgeUtils;

public class SocketServer extends EventHandler {
    /** every packet received, in order (tests read it) */
    public final BlockingQueue<byte[]> received = new LinkedBlockingQueue<byte[]>();
    private final MiniConnector connector = new MiniConnector(this);

    /** Binds a free loopback port and returns it. */
    public int start() throws java.io.IOException {
        return connector.bind(0);
    }

    public void stop() {
        connector.close();
    }

    @Override
    public void onReceived(IoSession session, byte[] message) {
        String text = "head " + Arrays.toString(PackAgeUtils.getHeadinfo(message))
                + " body " + new String(PackAgeUtils.getBody(message), Charset.forName("UTF-8"));
        System.out.println("[socket server] " + text);
        received.add(message);
    }
}

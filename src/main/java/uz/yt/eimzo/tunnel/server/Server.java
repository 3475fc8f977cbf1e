/*
 * Runs a blocking accept loop that, for each connection, optionally swaps the socket for a
 * ProxyProtoSocket and hands it to a ServerHandler on a new thread of its own. The same handshake
 * factory, parser, upstream factory, context factory and event handler are passed to every
 * handler. Only failure to open the listening socket or an IOException from accept ends start;
 * otherwise it loops forever.
 */
package uz.yt.eimzo.tunnel.server;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

import uz.yt.eimzo.tunnel.common.ContextFactory;
import uz.yt.eimzo.tunnel.common.ExtraParam;
import uz.yt.eimzo.tunnel.common.ExtraParamParser;
import uz.yt.eimzo.tunnel.common.handshake.HandshakeFactory;
import uz.yt.eimzo.tunnel.server.event.EventHandler;

public class Server<T extends ExtraParam> {
    private static final Logger LOG = Logger.getLogger(Server.class.getName());
    /** Milliseconds the accepting thread waits for a PROXY header before dropping the connection. */
    private static final int PROXY_HEADER_TIMEOUT = 5000;

    public void start(int port, int backlog, InetAddress bindAddr,
                      HandshakeFactory handshakerFactory, ExtraParamParser<T> extraParamParser, UpstreamSocketFactory<T> upstreamSocketFactory,
                      ContextFactory contextFactory, EventHandler eventHandler,
                      boolean useProxyProto)
            throws IOException {
        ServerSocket serverSocket = new ServerSocket(port, backlog, bindAddr);
        LOG.log(Level.INFO, "listening on {0}", serverSocket.getLocalSocketAddress());
        while (true) {
            Socket clientSocket = serverSocket.accept();
            try {
                // The header is read on the accepting thread, so later connections wait until it
                // arrives, fails or times out. The timeout is cleared once the header is read.
                if (useProxyProto) {
                    clientSocket.setSoTimeout(PROXY_HEADER_TIMEOUT);
                    clientSocket = new ProxyProtoSocket(clientSocket);
                    clientSocket.setSoTimeout(0);
                }
            } catch (Throwable t) {
                // When the wrapper failed, clientSocket is still the plain accepted socket, so
                // this logs the direct peer's address.
                LOG.log(Level.WARNING, "failed to parse proxy header from {0}: {1}",
                        new Object[]{clientSocket.getRemoteSocketAddress(), t.getMessage()});
                try {
                    clientSocket.close();
                } catch (IOException e) {
                }
                // A bad or late header drops only this connection; accepting goes on.
                continue;
            }

            LOG.log(Level.INFO, "accepted from {0}", clientSocket.getRemoteSocketAddress());

            try {
                // ServerHandler's constructor opens both client streams and can throw; that, or a
                // failure to start the thread, is logged and the loop continues.
                ServerHandler clientHandler = new ServerHandler(clientSocket, handshakerFactory,
                        extraParamParser, upstreamSocketFactory, contextFactory, eventHandler);
                new Thread(clientHandler).start();
            } catch (Throwable t) {
                LOG.log(Level.WARNING, t.getMessage());
            }
        }
    }
}

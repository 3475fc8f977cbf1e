/*
 * Serves one client connection on its own thread: reads a protocol version byte, runs the matching
 * handshake, and from its finish callback opens the upstream socket and starts two copy threads,
 * one for each direction. The callback sends the client a status record on whether the upstream
 * opened, then requires a zero code back before any data is relayed. Connection, authorization,
 * upstream and disconnect events go to the EventHandler in that order. The shared onClose closes
 * both sockets and reports the disconnect; run calls it on any failure, and it is also handed to
 * both copy threads.
 */
package uz.yt.eimzo.tunnel.server;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import uz.yt.eimzo.tunnel.common.Context;
import uz.yt.eimzo.tunnel.common.ContextFactory;
import uz.yt.eimzo.tunnel.common.ExtraParam;
import uz.yt.eimzo.tunnel.common.ExtraParamParser;
import uz.yt.eimzo.tunnel.common.IOUtil;
import uz.yt.eimzo.tunnel.common.InputOutputStream;
import uz.yt.eimzo.tunnel.common.dto.Agreement;
import uz.yt.eimzo.tunnel.common.handshake.FinishMessageHandler;
import uz.yt.eimzo.tunnel.common.handshake.Handshake;
import uz.yt.eimzo.tunnel.common.handshake.HandshakeFactory;
import uz.yt.eimzo.tunnel.common.protocol.STPV1Params;
import uz.yt.eimzo.tunnel.server.event.AuthEventInfo;
import uz.yt.eimzo.tunnel.server.event.ConnectEventInfo;
import uz.yt.eimzo.tunnel.server.event.EventHandler;
import uz.yt.eimzo.tunnel.server.event.EventInfo;
import uz.yt.eimzo.tunnel.server.event.UpstreamEventInfo;

public class ServerHandler<T extends ExtraParam> implements Runnable {
    private static final Logger LOG = Logger.getLogger(ServerHandler.class.getName());
    final Socket clientSocket;
    final HandshakeFactory handshakerFactory;
    final ExtraParamParser<T> extraParamParser;
    final UpstreamSocketFactory<T> upstreamSocketFactory;
    final ContextFactory contextFactory;
    /**
     * Built once in the constructor, so failure to get the client streams throws from the
     * constructor, not from run.
     */
    final InputOutputStream ios;

    final EventHandler eventHandler;

    /**
     * Assigned inside the finish callback and read by onClose, so these must be fields rather than
     * locals of run.
     */
    Socket upstreamSocket = null;
    InputStream upsis;
    OutputStream upsos;

    public ServerHandler(Socket clientSocket,
                         HandshakeFactory handshakerFactory,
                         ExtraParamParser<T> extraParamParser,
                         UpstreamSocketFactory<T> upstreamSocketFactory,
                         ContextFactory contextFactory,
                         EventHandler eventHandler) throws IOException {
        this.clientSocket = clientSocket;
        this.handshakerFactory = handshakerFactory;
        this.extraParamParser = extraParamParser;
        this.upstreamSocketFactory = upstreamSocketFactory;
        this.contextFactory = contextFactory;
        this.eventHandler = eventHandler;
        this.ios = new InputOutputStream(clientSocket.getInputStream(), clientSocket.getOutputStream());
    }

    public void run() {
        // For a ProxyProtoSocket this is the header's source address; the same string keys every
        // event for this connection.
        final String clientSocketAddress = clientSocket.getRemoteSocketAddress().toString();

        Context context = contextFactory.create();
        context.setValue("clientSocketAddress", clientSocketAddress);

        eventHandler.connected(clientSocketAddress, new ConnectEventInfo(clientSocketAddress, new Date()));

        Handshake handshaker = null;

        // Closes the upstream socket only if one was opened, then the client socket, ignoring
        // errors from either, and then reports the disconnect.
        Runnable onClose = new Runnable() {
            public void run() {
                try {
                    if (upstreamSocket != null) {
                        upstreamSocket.close();
                    }
                } catch (Throwable e) {
                }

                try {
                    clientSocket.close();
                } catch (Throwable e) {
                }

                eventHandler.disconnected(clientSocketAddress, new EventInfo(new Date()));
            }
        };

        List<Throwable> exceptions = new LinkedList<Throwable>();
        final Object lock = new Object();

        try {
            // The first byte from the client selects the handshake version; -1 means the client
            // closed before sending anything.
            int version = ios.read();
            if (version == -1) {
                throw new EOFException();
            }

            handshaker = handshakerFactory.get(version, new FinishMessageHandler<STPV1Params>() {
                public void handle(Context context, InputOutputStream tunnelIO, Agreement<STPV1Params> agreement)
                        throws Exception {
                    // Authorization is reported before the upstream is opened, using the client
                    // certificate's serial number in hexadecimal and its subject name.
                    eventHandler.authorized(clientSocketAddress, new AuthEventInfo(agreement.getClientHello().getParams().getCertificate().getSerialNumber().toString(16),
                            agreement.getClientHello().getParams().getCertificate().getSubjectDN().getName(), new Date()));

                    T sep;
                    try {
                        sep = extraParamParser.parse(agreement.getClientHello().getParams().getExtraParams());
                        // The factory may return null, which is turned into an exception so the
                        // client gets an error status instead of a relay.
                        upstreamSocket = upstreamSocketFactory.create(sep);
                        if (upstreamSocket == null) {
                            throw new IllegalArgumentException("Bad dstID");
                        }
                        upsis = upstreamSocket.getInputStream();
                        upsos = upstreamSocket.getOutputStream();
                        // Status byte 0 tells the client the upstream is open.
                        write(tunnelIO.getOutputStream(), (byte) 0);
                    } catch (Throwable t) {
                        LOG.log(Level.WARNING, t.getMessage(), t);
                        // On any failure the client gets status -1 with the exception's class and
                        // message; the code then waits 100 ms, closes tunnelIO and rethrows the
                        // same Throwable.
                        write(tunnelIO.getOutputStream(), (byte) -1,
                                t.getClass().getSimpleName() + ": " + t.getMessage());
                        Thread.sleep(100);
                        tunnelIO.close();
                        throw t;
                    }

                    // The client replies with its own code and message; any nonzero code throws
                    // before any data is relayed.
                    FinishMessageHandler.Message m = read(tunnelIO.getInputStream());
                    LOG.log(Level.FINE, "{0} sent message {1}: {2}", new Object[]{clientSocket.getRemoteSocketAddress(), m.getCode(), m.getMessage()});
                    if (m.getCode() != 0) {
                        throw new IllegalArgumentException(m.getCode() + ": " + m.getMessage());
                    }

                    // Reported only once both sides have agreed, with the upstream's remote and
                    // local addresses.
                    eventHandler.upstream(clientSocketAddress, new UpstreamEventInfo(
                            upstreamSocket.getRemoteSocketAddress().toString(),
                            upstreamSocket.getLocalSocketAddress().toString(), new Date()));

                    // Both copy threads share onClose, lock and exceptions.
                    Thread server2ClientThread = IOUtil.copyInputToOutput(upsis, tunnelIO.getOutputStream(), upstreamSocket.getRemoteSocketAddress() + "->" + clientSocket.getRemoteSocketAddress(), onClose, lock, exceptions);
                    // The callback returns right after starting both threads and does not wait for
                    // them; relaying then runs entirely in those threads.
                    server2ClientThread.start();
                    Thread client2ServerThread = IOUtil.copyInputToOutput(tunnelIO.getInputStream(), upsos, clientSocket.getRemoteSocketAddress() + "->" + upstreamSocket.getRemoteSocketAddress(), onClose, lock, exceptions);
                    client2ServerThread.start();
                }
            });
            LOG.log(Level.FINE, "{0} uses proto version {1}", new Object[]{clientSocket.getRemoteSocketAddress(), version});
            handshaker.make(context, ios);
        } catch (Throwable t) {
            // A failure anywhere in the try, including a missing version byte, logs only its
            // message and then closes everything through onClose.
            LOG.log(Level.WARNING, t.getMessage());
            onClose.run();
        }
    }
}

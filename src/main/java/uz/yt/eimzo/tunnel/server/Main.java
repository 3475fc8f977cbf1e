/*
 * Reads a properties file and wires the server from it. The upstream.N keys become a
 * dstID-to-address map, and the truststore and keystore settings build certificate trust and the
 * ECDH key. These go into a handshake factory, which Server then uses for each connection it
 * accepts. start can also be called directly with other settings and an event handler, as the
 * tests do.
 */
package uz.yt.eimzo.tunnel.server;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import uz.yt.cams.pki.provider.TrustedCertificateProvider;
import uz.yt.eimzo.tunnel.common.DummyPeerCertificateVerifier;
import uz.yt.eimzo.tunnel.common.handshake.ECDHSharedKeyGenerator;
import uz.yt.eimzo.tunnel.server.event.DummyEventHandler;
import uz.yt.eimzo.tunnel.server.event.EventHandler;

/**
 * Starts the server with the settings of the properties file named on the command line.
 */
public class Main {
    /**
     * Prefix of keys such as upstream.1=host:port; the rest of the key is the dstID byte.
     */
    private static final String UPSTREAM = "upstream.";

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: Main server.properties");
            // Exit code 2 marks a usage error, and exit stops here, so args[0] is read only when
            // exactly one argument was given.
            System.exit(2);
        }
        Properties settings = new Properties();
        InputStream is = new FileInputStream(args[0]);
        try {
            settings.load(is);
        } finally {
            is.close();
        }
        start(settings, new DummyEventHandler());
    }

    /**
     * Serves until accepting fails.
     */
    public static void start(Properties settings, EventHandler eventHandler) throws Exception {
        Map<Byte, String> upstreams = new HashMap<Byte, String>();
        for (String name : settings.stringPropertyNames()) {
            if (name.startsWith(UPSTREAM)) {
                // The suffix must parse as a byte, -128 to 127: upstream.200 or upstream.x makes
                // start throw NumberFormatException before serving.
                upstreams.put(Byte.parseByte(name.substring(UPSTREAM.length())), settings.getProperty(name));
            }
        }
        SecureRandom random = new SecureRandom();
        // truststore.password and keystore.password have no defaults, so a missing one throws
        // NullPointerException at toCharArray.
        ServerHandshakeFactory handshakeFactory = new ServerHandshakeFactory(new BouncyCastleProvider(), random,
                new TrustedCertificateProvider(settings.getProperty("truststore"),
                        settings.getProperty("truststore.password").toCharArray()),
                new ServerParamsProvider(),
                new ECDHSharedKeyGenerator(settings.getProperty("keystore"),
                        settings.getProperty("keystore.password").toCharArray(), settings.getProperty("keystore.alias")),
                new DummyPeerCertificateVerifier());
        // backlog defaults to 50 and proxy.protocol to false, while port has no default; with
        // bind.address unset, getByName(null) gives the loopback address.
        new Server<ServerExtraParam>().start(Integer.parseInt(settings.getProperty("port")),
                Integer.parseInt(settings.getProperty("backlog", "50")),
                InetAddress.getByName(settings.getProperty("bind.address")),
                handshakeFactory, new ServerExtraParamParser(), new ServerUpstreamSocketFactory(upstreams),
                new ServerContextFactory(), eventHandler,
                Boolean.parseBoolean(settings.getProperty("proxy.protocol", "false")));
    }
}

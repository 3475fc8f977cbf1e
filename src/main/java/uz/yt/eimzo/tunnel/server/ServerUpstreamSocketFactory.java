package uz.yt.eimzo.tunnel.server;

import java.net.Socket;
import java.util.Map;

public class ServerUpstreamSocketFactory implements UpstreamSocketFactory<ServerExtraParam> {
    /**
     * host:port by dstID.
     */
    private final Map<Byte, String> upstreams;

    public ServerUpstreamSocketFactory(Map<Byte, String> upstreams) {
        this.upstreams = upstreams;
    }

    /**
     * Opens the upstream set for the dstID, or returns null for a dstID with none.
     */
    public Socket create(ServerExtraParam extraParam) throws Exception {
        String upstream = upstreams.get(extraParam.getDstID());
        if (upstream == null) {
            return null;
        }
        int colon = upstream.lastIndexOf(':');
        return new Socket(upstream.substring(0, colon), Integer.parseInt(upstream.substring(colon + 1)));
    }
}

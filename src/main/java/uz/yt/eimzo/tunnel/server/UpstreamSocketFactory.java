/*
 * Opens the upstream socket for parsed extra parameters; ServerHandler treats a null result as a
 * bad dstID.
 */
package uz.yt.eimzo.tunnel.server;

import java.net.Socket;

import uz.yt.eimzo.tunnel.common.ExtraParam;

public interface UpstreamSocketFactory<T extends ExtraParam> {
    Socket create(T extraParam) throws Exception;
}

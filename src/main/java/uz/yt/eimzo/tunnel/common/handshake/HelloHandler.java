package uz.yt.eimzo.tunnel.common.handshake;

import uz.yt.eimzo.tunnel.common.Context;
import uz.yt.eimzo.tunnel.common.dto.Hello;

/**
 * Builds this side's hello from the peer's.
 */
public interface HelloHandler<P> {
    Hello<P> handle(Context context, Hello<P> peerHello) throws Exception;
}

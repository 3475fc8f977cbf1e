package uz.yt.eimzo.tunnel.common.handshake;

import uz.yt.eimzo.tunnel.common.Context;
import uz.yt.eimzo.tunnel.common.InputOutputStream;

/**
 * Runs one handshake on a connection's streams and returns the streams of the tunnel.
 */
public interface Handshake {
    InputOutputStream make(Context context, InputOutputStream ios) throws Exception;
}

package uz.yt.eimzo.tunnel.server;

import uz.yt.eimzo.tunnel.common.Context;
import uz.yt.eimzo.tunnel.common.protocol.STPV1Params;
import uz.yt.eimzo.tunnel.common.protocol.STVP1ParamsProvider;

public class ServerParamsProvider implements STVP1ParamsProvider {
    /**
     * Takes the client's engine and mode. Certificate and IV stay unset, so the handshake fills
     * them in.
     */
    public STPV1Params get(Context context, STPV1Params peerParams) {
        STPV1Params params = new STPV1Params();
        params.setCipherEngine(peerParams.getCipherEngine());
        params.setMode(peerParams.getMode());
        return params;
    }
}

package uz.yt.eimzo.tunnel.common.protocol;

import uz.yt.eimzo.tunnel.common.Context;

/**
 * Chooses this side's params from the peer's.
 */
public interface STVP1ParamsProvider {
    STPV1Params get(Context context, STPV1Params peerParams) throws Exception;
}

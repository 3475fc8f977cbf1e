/*
 * Holds the single dstID byte that ServerExtraParamParser takes from a client's extra parameters.
 */
package uz.yt.eimzo.tunnel.server;

import uz.yt.eimzo.tunnel.common.ExtraParam;

public class ServerExtraParam extends ExtraParam {
    private byte dstID;

    public byte getDstID() {
        return dstID;
    }

    public void setDstID(byte dstID) {
        this.dstID = dstID;
    }
}

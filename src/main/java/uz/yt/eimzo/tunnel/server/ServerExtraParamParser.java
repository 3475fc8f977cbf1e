/*
 * Builds a ServerExtraParam from the first byte of the extra-parameter bytes; any later bytes are
 * ignored.
 */
package uz.yt.eimzo.tunnel.server;

import uz.yt.eimzo.tunnel.common.ExtraParamParser;

public class ServerExtraParamParser implements ExtraParamParser<ServerExtraParam> {
    public ServerExtraParam parse(byte[] extraParamBytes) throws Exception {
        ServerExtraParam sep = new ServerExtraParam();
        // An empty array throws ArrayIndexOutOfBoundsException.
        sep.setDstID(extraParamBytes[0]);
        return sep;
    }
}

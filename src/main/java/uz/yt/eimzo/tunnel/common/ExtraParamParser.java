/*
 * Turns the raw extraParams bytes of a hello into a typed ExtraParam, throwing on bytes it cannot
 * read.
 */
package uz.yt.eimzo.tunnel.common;

public interface ExtraParamParser<T extends ExtraParam> {
    T parse(byte[] extraParamBytes) throws Exception;
}

package uz.yt.eimzo.tunnel.common;

/**
 * Base of the values that a client sends in its hello's extraParams.
 */
public abstract class ExtraParam {
}

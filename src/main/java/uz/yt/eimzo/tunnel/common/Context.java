package uz.yt.eimzo.tunnel.common;

/**
 * Per-connection values that the handshake steps share.
 */
public interface Context {
    String getID();

    Object getValue(String key);

    void setValue(String key, Object value);
}

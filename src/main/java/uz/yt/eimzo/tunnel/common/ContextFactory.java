/*
 * Supplies fresh Context objects for the values that handshake steps share.
 */
package uz.yt.eimzo.tunnel.common;

public interface ContextFactory {
    Context create();
}

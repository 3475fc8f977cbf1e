/*
 * Wraps one side's handshake parameters of type P in a fixed reference.
 */
package uz.yt.eimzo.tunnel.common.dto;

public class Hello<P> {
    private final P params;

    public Hello(P params) {
        this.params = params;
    }

    public P getParams() {
        return params;
    }
}

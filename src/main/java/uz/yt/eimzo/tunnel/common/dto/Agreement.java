/*
 * Keeps the client's and the server's hello together, both with the same parameter type P, so that
 * later steps such as FinishMessageHandler.handle can read what each side sent.
 */
package uz.yt.eimzo.tunnel.common.dto;

/**
 * The two hellos of one handshake.
 */
public class Agreement<P> {
    private final Hello<P> clientHello;
    private final Hello<P> serverHello;

    public Agreement(Hello<P> clientHello, Hello<P> serverHello) {
        this.clientHello = clientHello;
        this.serverHello = serverHello;
    }

    public Hello<P> getClientHello() {
        return clientHello;
    }

    public Hello<P> getServerHello() {
        return serverHello;
    }
}

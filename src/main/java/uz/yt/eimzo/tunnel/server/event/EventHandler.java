/*
 * Callbacks for server events, each given the client socket address and an event record;
 * disconnection gets only the base EventInfo type.
 */
package uz.yt.eimzo.tunnel.server.event;

public interface EventHandler {
  void connected(String clientSocketAddress, ConnectEventInfo connectInfo);

  void authorized(String clientSocketAddress, AuthEventInfo authInfo);

  void upstream(String clientSocketAddress, UpstreamEventInfo upstreamInfo);

  void disconnected(String clientSocketAddress, EventInfo eventInfo);
}

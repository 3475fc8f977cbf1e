/*
 * No-op EventHandler: each of the four callbacks ignores its arguments, so it can be passed
 * wherever a handler is required but no reaction is wanted.
 */
package uz.yt.eimzo.tunnel.server.event;

public class DummyEventHandler implements EventHandler {

  @Override public void connected(String clientSocketAddress, ConnectEventInfo connectInfo) {

  }

  @Override public void authorized(String clientSocketAddress, AuthEventInfo authInfo) {

  }

  @Override
  public void upstream(String clientSocketAddress, UpstreamEventInfo upstreamInfo) {

  }

  @Override
  public void disconnected(String clientSocketAddress, EventInfo eventInfo) {

  }
}

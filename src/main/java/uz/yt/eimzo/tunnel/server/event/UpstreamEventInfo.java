/*
 * Event record holding two socket address strings, the upstream peer and the local end, plus the
 * inherited timestamp; all are fixed at construction.
 */
package uz.yt.eimzo.tunnel.server.event;

import java.util.Date;

public class UpstreamEventInfo extends EventInfo {

  final String upstreamSocketAddress;
  final String localSocketAddress;

  public UpstreamEventInfo(String upstreamSocketAddress, String localSocketAddress, Date eventDateTime) {
    super(eventDateTime);
    this.upstreamSocketAddress = upstreamSocketAddress;
    this.localSocketAddress = localSocketAddress;
  }

  public String getUpstreamSocketAddress() {
    return upstreamSocketAddress;
  }

  public String getLocalSocketAddress() {
    return localSocketAddress;
  }
}

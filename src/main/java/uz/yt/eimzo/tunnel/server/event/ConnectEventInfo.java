/*
 * Event record pairing a client socket address string with the inherited timestamp; the address is
 * set once in the constructor.
 */
package uz.yt.eimzo.tunnel.server.event;

import java.util.Date;

public class ConnectEventInfo extends EventInfo {

  private final String socketAddress;

  public ConnectEventInfo(String socketAddress, Date eventDateTime) {
    super(eventDateTime);
    this.socketAddress = socketAddress;
  }

  public String getSocketAddress() {
    return socketAddress;
  }
}

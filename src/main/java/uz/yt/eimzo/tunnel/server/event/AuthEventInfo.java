/*
 * Event record carrying a certificate serial number and an X.500 name alongside the inherited
 * timestamp; both are fixed at construction.
 */
package uz.yt.eimzo.tunnel.server.event;

import java.util.Date;

public class AuthEventInfo extends EventInfo {

  final String serialNumber;
  final String x500Name;

  public AuthEventInfo(String serialNumber, String x500Name, Date eventDateTime) {
    super(eventDateTime);
    this.serialNumber = serialNumber;
    this.x500Name = x500Name;
  }

  public String getSerialNumber() {
    return serialNumber;
  }

  public String getX500Name() {
    return x500Name;
  }
}

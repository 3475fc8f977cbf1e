/*
 * Base event record holding a fixed timestamp and a replaceable property map.
 */
package uz.yt.eimzo.tunnel.server.event;

import java.util.Date;
import java.util.Map;

public class EventInfo {

  private final Date eventDateTime;
  /**
   * Null until setProperties runs; getProperties returns this same map, not a copy.
   */
  protected Map<Object,Object> properties;

  public EventInfo(Date eventDateTime) {
    this.eventDateTime = eventDateTime;
  }

  public Map<Object, Object> getProperties() {
    return properties;
  }

  public Date getEventDateTime() {
    return eventDateTime;
  }

  public void setProperties(Map<Object,Object> properties) {
    this.properties = properties;
  }
}

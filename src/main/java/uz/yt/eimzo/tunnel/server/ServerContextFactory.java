/*
 * Creates a new per-connection Context whose ID is a random UUID and whose values live in a
 * HashMap.
 */
package uz.yt.eimzo.tunnel.server;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import uz.yt.eimzo.tunnel.common.Context;
import uz.yt.eimzo.tunnel.common.ContextFactory;

public class ServerContextFactory implements ContextFactory {
    public static class ConnectionContext implements Context {
        private final String id;
        /**
         * HashMap: getValue returns null for an unknown key, and setValue replaces any earlier
         * value under the same key.
         */
        private final Map<String, Object> data = new HashMap<String, Object>();

        public ConnectionContext(String id) {
            this.id = id;
        }

        public String getID() {
            return id;
        }

        public Object getValue(String key) {
            return data.get(key);
        }

        public void setValue(String key, Object value) {
            data.put(key, value);
        }
    }

    /**
     * ServerHandler calls this once per connection, so each connection gets its own ID and map.
     */
    public Context create() {
        return new ConnectionContext(UUID.randomUUID().toString());
    }
}

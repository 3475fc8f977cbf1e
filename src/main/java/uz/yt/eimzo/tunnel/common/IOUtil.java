package uz.yt.eimzo.tunnel.common;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

public class IOUtil {
    /**
     * The locks of the connections one of whose two copy threads has ended.
     */
    private static final Set<Object> ENDED = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());

    /**
     * Gives a thread, not yet started, that copies is to os until end of stream or an error. The
     * two threads of a connection share lock and exceptions: each records its error there, and
     * only the first of them to end runs onClose.
     */
    public static Thread copyInputToOutput(final InputStream is, final OutputStream os, String name,
                                           final Runnable onClose, final Object lock, final List<Throwable> exceptions) {
        return new Thread(new Runnable() {
            public void run() {
                Throwable error = null;
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = is.read(buffer)) != -1) {
                        os.write(buffer, 0, n);
                        os.flush();
                    }
                } catch (Throwable t) {
                    error = t;
                }
                boolean first;
                synchronized (lock) {
                    if (error != null) {
                        exceptions.add(error);
                    }
                    synchronized (ENDED) {
                        first = ENDED.add(lock);
                        if (!first) {
                            ENDED.remove(lock);
                        }
                    }
                }
                if (first) {
                    onClose.run();
                }
            }
        }, name);
    }
}

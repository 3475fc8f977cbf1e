package uz.yt.eimzo.tunnel.common;

/**
 * Leaves the streams as they are.
 */
public class DummyInputOutputStreamInterceptor implements InputOutputStreamInterceptor {
    public InputOutputStream intercept(InputOutputStream ios) {
        return ios;
    }
}

/*
 * Maps one connection's stream pair to another, such as a wrapping pair; the dummy implementation
 * returns it unchanged.
 */
package uz.yt.eimzo.tunnel.common;

public interface InputOutputStreamInterceptor {
    InputOutputStream intercept(InputOutputStream ios);
}

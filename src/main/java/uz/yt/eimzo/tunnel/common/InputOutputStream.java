package uz.yt.eimzo.tunnel.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The two directions of one connection.
 */
public class InputOutputStream {
    private final InputStream inputStream;
    private final OutputStream outputStream;

    public InputOutputStream(InputStream inputStream, OutputStream outputStream) {
        this.inputStream = inputStream;
        this.outputStream = outputStream;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }

    /**
     * One byte of the input, or -1 at its end.
     */
    public int read() throws IOException {
        return inputStream.read();
    }

    /**
     * Closes both streams; the output is closed even when closing the input fails.
     */
    public void close() throws IOException {
        try {
            inputStream.close();
        } finally {
            outputStream.close();
        }
    }
}

package uz.yt.eimzo.tunnel.common.handshake;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import uz.yt.eimzo.tunnel.common.Context;
import uz.yt.eimzo.tunnel.common.InputOutputStream;
import uz.yt.eimzo.tunnel.common.dto.Agreement;

/**
 * The last handshake step, run over the tunnel's streams. A finish message on the wire is its code
 * byte, then its text in modified UTF-8 with a two-byte length.
 */
public abstract class FinishMessageHandler<P> {

    public static class Message {
        private final byte code;
        private final String message;

        public Message(byte code, String message) {
            this.code = code;
            this.message = message;
        }

        public byte getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }
    }

    public abstract void handle(Context context, InputOutputStream ios, Agreement<P> agreement) throws Exception;

    public static void write(OutputStream os, byte code) throws IOException {
        write(os, code, "");
    }

    public static void write(OutputStream os, byte code, String message) throws IOException {
        DataOutputStream dos = new DataOutputStream(os);
        dos.writeByte(code);
        dos.writeUTF(message);
        dos.flush();
    }

    /**
     * Reads exactly one message, so that the bytes after it stay in the stream.
     */
    public static Message read(InputStream is) throws IOException {
        DataInputStream dis = new DataInputStream(is);
        byte code = dis.readByte();
        return new Message(code, dis.readUTF());
    }
}

/*
 * Reads a proxy header off a newly accepted socket in the constructor, then stands in for that
 * socket by passing almost every call through to it. The header is parsed field by field: two
 * fixed prefixes compared byte for byte, two address fields and two port fields each ended by a
 * terminator byte, then a one-byte tail. Only getRemoteSocketAddress differs from the wrapped
 * socket, returning the source address and port taken from the header. Parsing reads straight from
 * the wrapped socket's stream and never reads past the header, so the caller's first read
 * afterwards gets the first byte after the header.
 */
package uz.yt.eimzo.tunnel.server;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.channels.SocketChannel;
import java.util.Arrays;

/**
 * Socket wrapper that consumes a PROXY protocol (TCP4) header from the accepted
 * connection and reports the proxied source address as the remote address.
 */
public class ProxyProtoSocket extends Socket {
    /**
     * The accepted connection; every delegating method, close included, forwards to it.
     */
    private final Socket original;
    /**
     * Fixed six-byte prefix the stream must open with, compared as a whole after exactly six bytes
     * are read.
     */
    private final byte[] MAGIC = new byte[]{80, 82, 79, 88, 89, 32};
    /**
     * Fixed five-byte token that must come next; any other value is rejected as unsupported.
     */
    private final byte[] TCP4 = new byte[]{84, 67, 80, 52, 32};

    /**
     * Header text as read, decoded with the platform default charset; each address field holds at
     * most 16 bytes.
     */
    private final String srcIP;
    private final String dstIP;
    /**
     * Source port from the header, reported only through getRemoteSocketAddress.
     */
    private final int srcPort;
    private final int dstPort;

    /**
     * A mismatch throws IllegalArgumentException and a stream that ends early throws EOFException,
     * both leaving the wrapped socket open for the caller to close. A read timeout set beforehand
     * bounds how long the header may take.
     */
    public ProxyProtoSocket(Socket original) throws IOException {
        this.original = original;
        InputStream is = original.getInputStream();

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        readUntil(is, baos, MAGIC.length);
        if (!Arrays.equals(MAGIC, baos.toByteArray())) {
            throw new IllegalArgumentException("bad proxy proto header");
        }

        baos.reset();
        readUntil(is, baos, TCP4.length);
        if (!Arrays.equals(TCP4, baos.toByteArray())) {
            throw new IllegalArgumentException("unsupported proxy upstream proto version");
        }

        baos.reset();
        // Reads at most 16 bytes and stops at byte 32, which is consumed but not kept. A 15-byte
        // value takes 16 reads, the last being the terminator; a 16-byte value fills the limit and
        // leaves its terminator unread, so the next field reads that byte first and comes out
        // empty.
        readUntil(is, baos, 16, (byte) 32);
        srcIP = new String(baos.toByteArray());

        baos.reset();
        readUntil(is, baos, 16, (byte) 32);
        dstIP = new String(baos.toByteArray());

        baos.reset();
        // Six reads fit up to five digits plus the terminator; parseInt throws
        // NumberFormatException, an IllegalArgumentException, on an empty or non-numeric field.
        readUntil(is, baos, 6, (byte) 32);
        srcPort = Integer.parseInt(new String(baos.toByteArray()));

        baos.reset();
        // The last field ends at byte 13 rather than 32, and exactly one byte, which must be 10,
        // has to follow it.
        readUntil(is, baos, 6, (byte) 13);
        dstPort = Integer.parseInt(new String(baos.toByteArray()));

        baos.reset();
        readUntil(is, baos, 1);

        if (!Arrays.equals(new byte[]{10}, baos.toByteArray())) {
            throw new IllegalArgumentException("bad proxy proto header tail");
        }

        baos.reset();
    }

    /**
     * Reads exactly size bytes into os, looping because read may return fewer than asked: with
     * size 6 and reads returning 4 then 2, o becomes 4 and n 2, then n reaches 0. Throws
     * EOFException if the stream ends first.
     */
    private void readUntil(InputStream is, OutputStream os, int size) throws IOException {
        int rd;
        int o = 0;
        int n = size;
        byte[] tmp = new byte[size];
        while (n > 0) {
            rd = is.read(tmp, o, n);
            if (rd == -1) {
                throw new EOFException();
            }
            os.write(tmp, o, rd);
            n -= rd;
            o += rd;
        }
    }

    /**
     * Reads one byte at a time so nothing past the terminator is taken from the socket. Bytes are
     * written until eosByte appears or maxSize bytes have been read; the terminator counts toward
     * maxSize and is dropped. EOF before either throws EOFException.
     */
    private void readUntil(InputStream is, OutputStream os, int maxSize, byte eosByte) throws IOException {
        int rd = 0;

        for (int n = maxSize; n > 0; n--) {
            rd = is.read();
            if (rd == -1) {
                throw new EOFException();
            }
            // read returns 0 to 255, so it is cast to byte before comparing with the signed
            // eosByte.
            if ((byte) rd == eosByte) {
                break;
            }
            os.write(rd);
        }
    }

    public void connect(SocketAddress endpoint) throws IOException {
        original.connect(endpoint);
    }

    public void connect(SocketAddress endpoint, int timeout) throws IOException {
        original.connect(endpoint, timeout);
    }

    public void bind(SocketAddress bindpoint) throws IOException {
        original.bind(bindpoint);
    }

    /**
     * Still the direct peer's address, not the header's source; only getRemoteSocketAddress
     * reports the proxied peer.
     */
    public InetAddress getInetAddress() {
        return original.getInetAddress();
    }

    public InetAddress getLocalAddress() {
        return original.getLocalAddress();
    }

    /**
     * Likewise the direct peer's port, not the header's source port.
     */
    public int getPort() {
        return original.getPort();
    }

    public int getLocalPort() {
        return original.getLocalPort();
    }

    /**
     * Builds a new InetSocketAddress on each call; a port outside 0 to 65535 makes it throw
     * IllegalArgumentException, and text that is not an address literal is resolved as a host
     * name.
     */
    public SocketAddress getRemoteSocketAddress() {
        return new InetSocketAddress(srcIP, srcPort);
    }

    public SocketAddress getLocalSocketAddress() {
        return original.getLocalSocketAddress();
    }

    public SocketChannel getChannel() {
        return original.getChannel();
    }

    /**
     * The same stream the header was read from, now positioned just after it.
     */
    public InputStream getInputStream() throws IOException {
        return original.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException {
        return original.getOutputStream();
    }

    public void setTcpNoDelay(boolean on) throws SocketException {
        original.setTcpNoDelay(on);
    }

    public boolean getTcpNoDelay() throws SocketException {
        return original.getTcpNoDelay();
    }

    public void setSoLinger(boolean on, int linger) throws SocketException {
        original.setSoLinger(on, linger);
    }

    public int getSoLinger() throws SocketException {
        return original.getSoLinger();
    }

    public void sendUrgentData(int data) throws IOException {
        original.sendUrgentData(data);
    }

    public void setOOBInline(boolean on) throws SocketException {
        original.setOOBInline(on);
    }

    public boolean getOOBInline() throws SocketException {
        return original.getOOBInline();
    }

    public synchronized void setSoTimeout(int timeout) throws SocketException {
        original.setSoTimeout(timeout);
    }

    public synchronized int getSoTimeout() throws SocketException {
        return original.getSoTimeout();
    }

    public synchronized void setSendBufferSize(int size) throws SocketException {
        original.setSendBufferSize(size);
    }

    public synchronized int getSendBufferSize() throws SocketException {
        return original.getSendBufferSize();
    }

    public synchronized void setReceiveBufferSize(int size) throws SocketException {
        original.setReceiveBufferSize(size);
    }

    public synchronized int getReceiveBufferSize() throws SocketException {
        return original.getReceiveBufferSize();
    }

    public void setKeepAlive(boolean on) throws SocketException {
        original.setKeepAlive(on);
    }

    public boolean getKeepAlive() throws SocketException {
        return original.getKeepAlive();
    }

    public void setTrafficClass(int tc) throws SocketException {
        original.setTrafficClass(tc);
    }

    public int getTrafficClass() throws SocketException {
        return original.getTrafficClass();
    }

    public void setReuseAddress(boolean on) throws SocketException {
        original.setReuseAddress(on);
    }

    public boolean getReuseAddress() throws SocketException {
        return original.getReuseAddress();
    }

    public synchronized void close() throws IOException {
        original.close();
    }

    public void shutdownInput() throws IOException {
        original.shutdownInput();
    }

    public void shutdownOutput() throws IOException {
        original.shutdownOutput();
    }

    public String toString() {
        return original.toString();
    }

    public boolean isConnected() {
        return original.isConnected();
    }

    public boolean isBound() {
        return original.isBound();
    }

    public boolean isClosed() {
        return original.isClosed();
    }

    public boolean isInputShutdown() {
        return original.isInputShutdown();
    }

    public boolean isOutputShutdown() {
        return original.isOutputShutdown();
    }

    public void setPerformancePreferences(int connectionTime, int latency, int bandwidth) {
        original.setPerformancePreferences(connectionTime, latency, bandwidth);
    }
}

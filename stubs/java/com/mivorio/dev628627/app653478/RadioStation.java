// Stands in for the internet radio stations (Shoutcast v1 servers) that the app's live streams
// play. It serves an endless generated tone as a WAV stream on every path but /7.html, and on
// /7.html the Shoutcast status line computed from its own state. Plain JDK, localhost only.
// Start: java stubs/java/com/mivorio/dev628627/app653478/RadioStation.java "8001:Title One" "8002:Title Two"
// (no arguments: one station on -Dstation.port, default 8001, playing -Dstation.title).
package com.mivorio.dev628627.app653478;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class RadioStation {
    private static final int SAMPLE_RATE = 8000;
    private static final int BYTES_PER_SECOND = SAMPLE_RATE * 2;
    /** 16-bit mono PCM, in kbit/s. */
    private static final int BITRATE = BYTES_PER_SECOND * 8 / 1000;
    /** One second of a 440 Hz tone: a whole number of periods, so it loops without a click. */
    private static final byte[] TONE = new byte[BYTES_PER_SECOND];

    static {
        for (int i = 0; i < SAMPLE_RATE; i++) {
            short sample = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / SAMPLE_RATE));
            TONE[2 * i] = (byte) sample;
            TONE[2 * i + 1] = (byte) (sample >> 8);
        }
    }

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final int maxListeners;
    private final Map<InetAddress, Integer> listeners = new HashMap<>();
    private volatile boolean running = true;
    private volatile String title;
    private int currentListeners;
    private int peakListeners;

    private RadioStation(int port, String title, int maxListeners) throws IOException {
        this.title = title;
        this.maxListeners = maxListeners;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::stream);
        server.createContext("/7.html", this::status);
        server.setExecutor(executor);
        server.start();
    }

    /** Starts a station on localhost; port 0 picks a free port (see getPort()). */
    public static RadioStation start(int port, String title, int maxListeners) throws IOException {
        return new RadioStation(port, title, maxListeners);
    }

    public static RadioStation start(int port, String title) throws IOException {
        return start(port, title, 32);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The song title that 7.html reports from now on. */
    public void setTitle(String title) {
        this.title = title;
    }

    /** Stops serving and drops every listener. */
    public void stop() {
        running = false;
        server.stop(0);
        executor.shutdownNow();
    }

    private synchronized String statusLine() {
        return currentListeners + ",1," + peakListeners + "," + maxListeners + "," + listeners.size() + ","
                + BITRATE + "," + title;
    }

    private synchronized boolean join(InetAddress address) {
        if (currentListeners >= maxListeners) {
            return false;
        }
        currentListeners++;
        peakListeners = Math.max(peakListeners, currentListeners);
        listeners.merge(address, 1, Integer::sum);
        return true;
    }

    private synchronized void leave(InetAddress address) {
        currentListeners--;
        listeners.computeIfPresent(address, (a, n) -> (n > 1) ? n - 1 : null);
    }

    private void status(HttpExchange exchange) throws IOException {
        byte[] page = ("<html><body>" + statusLine() + "</body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, page.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(page);
        }
    }

    private void stream(HttpExchange exchange) throws IOException {
        InetAddress address = exchange.getRemoteAddress().getAddress();
        if (!join(address)) {
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
        try (OutputStream out = exchange.getResponseBody()) {
            exchange.sendResponseHeaders(200, 0);
            out.write(wavHeader());
            long started = System.currentTimeMillis();
            long sent = 0;
            // A tenth of a second at a time, kept to real time so a player buffers as it would.
            while (running) {
                for (int offset = 0; offset < TONE.length; offset += BYTES_PER_SECOND / 10) {
                    out.write(TONE, offset, BYTES_PER_SECOND / 10);
                    out.flush();
                    sent += BYTES_PER_SECOND / 10;
                    long ahead = sent * 1000 / BYTES_PER_SECOND - (System.currentTimeMillis() - started);
                    if (ahead > 500) {
                        Thread.sleep(ahead - 500);
                    }
                }
            }
        } catch (IOException | InterruptedException e) {
            // The listener went away, or the station stopped.
        } finally {
            leave(address);
            exchange.close();
        }
    }

    /** A WAV header whose sizes say "as long as it can be", as endless streams send. */
    private static byte[] wavHeader() {
        byte[] header = new byte[44];
        put(header, 0, "RIFF");
        putInt(header, 4, 0xFFFFFFFF);
        put(header, 8, "WAVEfmt ");
        putInt(header, 16, 16);
        putInt(header, 20, 1 | (1 << 16));
        putInt(header, 24, SAMPLE_RATE);
        putInt(header, 28, BYTES_PER_SECOND);
        putInt(header, 32, 2 | (16 << 16));
        put(header, 36, "data");
        putInt(header, 40, 0xFFFFFFFF);
        return header;
    }

    private static void put(byte[] buffer, int offset, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(bytes, 0, buffer, offset, bytes.length);
    }

    private static void putInt(byte[] buffer, int offset, int value) {
        for (int i = 0; i < 4; i++) {
            buffer[offset + i] = (byte) (value >> (8 * i));
        }
    }

    /** Each argument "port:title" starts one station; with none, one on station.port. */
    public static void main(String[] args) throws IOException {
        if (args.length == 0) {
            args = new String[]{Integer.getInteger("station.port", 8001) + ":"
                    + System.getProperty("station.title", "Stand-in Station - 440 Hz Tone")};
        }
        int maxListeners = Integer.getInteger("station.max", 32);
        for (String arg : args) {
            int colon = arg.indexOf(':');
            int port = Integer.parseInt((colon < 0) ? arg : arg.substring(0, colon));
            String title = (colon < 0) ? "Station " + port : arg.substring(colon + 1);
            start(port, title, maxListeners);
            System.out.println("Station \"" + title + "\" on http://localhost:" + port + "/ (status: /7.html)");
        }
    }
}

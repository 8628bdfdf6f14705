/*
 * Serves a station directory over HTTPS and endless WAV tone streams over raw sockets, both bound
 * to loopback on ports the system picks, so callers learn the addresses only through directoryUrl.
 * The constructor opens the stream socket first because its port is written into the directory
 * text before the HTTPS handler that returns that text starts. The accept loop then runs on a
 * daemon thread and gives each connection its own daemon thread; the loop ends when stop closes
 * the socket and accept throws. Keystore creation is synchronized on the class, so two servers
 * starting at once do not both run keytool on the same file. Each stream writes a 44-byte WAV
 * header with -1 in both length fields, then 100 ms chunks of a sine wave whose pitch comes from
 * the station ID, sleeping so the output stays at most two seconds ahead of real time. With ICY
 * on, write counts every body byte, header included, and inserts a metadata block after each
 * 16000, sending a single zero byte when the title is unchanged.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the outside world: the station directory server and the stations' radio stream
 * servers, both on 127.0.0.1 at free ports.
 *
 * - HTTPS (self-signed key made with keytool when missing): /stations.json is stubs/directory.json
 *   with {HTTPS}, {HTTP} and {TLS} replaced by this server's addresses; /img/NAME.png is a PNG of
 *   one solid colour per name; anything else is 404.
 * - HTTP (plain sockets): /s/ID is an endless 44.1 kHz 16-bit stereo WAV tone, paced in real time,
 *   with ICY titles when asked for; /end/ID closes after a few seconds; anything else is 404. A TLS
 *   ClientHello gets a plain 400.
 *
 * Run alone: java stubs/src/stub/StubServer.java [keystore]
 */
public final class StubServer {

    private static final int RATE = 44100, FRAME = 4, META_INT = 16000;

    public final String directoryUrl;
    private final HttpsServer https;
    private final ServerSocket streams;

    private StubServer(File keystore) throws Exception {
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        streams = new ServerSocket(0, 50, lo);
        https = HttpsServer.create(new InetSocketAddress(lo, 0), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext(keystore)));
        String httpsBase = "https://127.0.0.1:" + https.getAddress().getPort() + "/";
        String directory = new String(Files.readAllBytes(Paths.get("stubs", "directory.json")), StandardCharsets.UTF_8)
                .replace("{HTTPS}", httpsBase)
                .replace("{HTTP}", "http://127.0.0.1:" + streams.getLocalPort() + "/")
                .replace("{TLS}", "https://127.0.0.1:" + streams.getLocalPort() + "/");
        https.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            if (path.equals("/stations.json")) {
                reply(ex, 200, "application/json; charset=utf-8", directory.getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/img/") && path.endsWith(".png")) {
                reply(ex, 200, "image/png", png(path.substring(5), path.contains("banner") ? 640 : 200));
            } else {
                reply(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        });
        https.start();
        directoryUrl = httpsBase + "stations.json";
        Thread t = new Thread(this::acceptStreams, "stub-streams");
        t.setDaemon(true);
        t.start();
    }

    /** Starts both servers; the key is made in keystore (password changeit) when it is missing. */
    public static StubServer start(File keystore) throws Exception {
        return new StubServer(keystore);
    }

    public void stop() {
        https.stop(0);
        try { streams.close(); } catch (IOException ignored) { }
    }

    public static void main(String[] args) throws Exception {
        StubServer s = start(new File(args.length > 0 ? args[0] : "target/stub-keystore.p12"));
        System.out.println("directory: " + s.directoryUrl);
        System.out.println("streams:   http://127.0.0.1:" + s.streams.getLocalPort() + "/");
        Thread.currentThread().join();
    }

    private static SSLContext sslContext(File keystore) throws Exception {
        synchronized (StubServer.class) {
            if (!keystore.exists()) {
                keystore.getAbsoluteFile().getParentFile().mkdirs();
                Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                        "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                        "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1,dns:localhost",
                        "-storetype", "PKCS12", "-keystore", keystore.getPath(),
                        "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
                if (p.waitFor() != 0) throw new IOException("keytool failed");
            }
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** A square PNG (wide for banners) of one colour taken from the name. */
    static byte[] png(String name, int width) throws IOException {
        BufferedImage im = new BufferedImage(width, width == 200 ? 200 : 360, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = im.createGraphics();
        g.setColor(Color.getHSBColor((name.hashCode() & 0xFFFF) / 65536f, 0.7f, 0.85f));
        g.fillRect(0, 0, im.getWidth(), im.getHeight());
        g.dispose();
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        ImageIO.write(im, "png", bo);
        return bo.toByteArray();
    }

    private void acceptStreams() {
        while (!streams.isClosed()) {
            try {
                Socket s = streams.accept();
                Thread t = new Thread(() -> serveStream(s), "stub-stream");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private static void serveStream(Socket s) {
        try (Socket sock = s; InputStream in = sock.getInputStream(); OutputStream out = sock.getOutputStream()) {
            int first = in.read();
            if (first == 0x16) { // TLS ClientHello on a plain-HTTP port
                out.write("HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
                        .getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            StringBuilder head = new StringBuilder().append((char) first);
            while (head.indexOf("\r\n\r\n") < 0) {
                int c = in.read();
                if (c < 0) return;
                head.append((char) c);
            }
            String[] lines = head.toString().split("\r\n");
            String path = lines[0].split(" ")[1];
            boolean icy = head.toString().toLowerCase().contains("icy-metadata: 1");
            boolean ends = path.startsWith("/end/");
            if (!path.startsWith("/s/") && !ends) {
                out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
                        .getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            String id = path.substring(path.lastIndexOf('/') + 1);
            out.write(("HTTP/1.1 200 OK\r\nContent-Type: audio/wav\r\nConnection: close\r\n"
                    + (icy ? "icy-metaint: " + META_INT + "\r\n" : "") + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
            new Tone(out, id, icy).play(ends ? 4000 : Long.MAX_VALUE);
        } catch (IOException ignored) {
            // the player went away
        }
    }

    /** The WAV body: a header, then a tone of the station's own pitch, with ICY blocks between. */
    private static final class Tone {
        private final OutputStream out;
        private final String id;
        private final boolean icy;
        private final double hz;
        private long sent;      // body bytes since the last ICY block
        private String lastTitle = "";

        Tone(OutputStream out, String id, boolean icy) {
            this.out = out;
            this.id = id;
            this.icy = icy;
            this.hz = 220 + Math.floorMod(id.hashCode(), 16) * 55;
        }

        void play(long forMs) throws IOException {
            byte[] header = new byte[44];
            java.nio.ByteBuffer h = java.nio.ByteBuffer.wrap(header).order(java.nio.ByteOrder.LITTLE_ENDIAN);
            h.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(-1).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                    .putInt(16).putShort((short) 1).putShort((short) 2).putInt(RATE).putInt(RATE * FRAME)
                    .putShort((short) FRAME).putShort((short) 16).put("data".getBytes(StandardCharsets.US_ASCII)).putInt(-1);
            write(header);
            long start = System.currentTimeMillis();
            long frames = 0;
            byte[] chunk = new byte[RATE / 10 * FRAME]; // 100 ms
            while (System.currentTimeMillis() - start < forMs) {
                for (int i = 0; i < chunk.length; i += FRAME, frames++) {
                    short v = (short) (Math.sin(2 * Math.PI * hz * frames / RATE) * 8000);
                    chunk[i] = chunk[i + 2] = (byte) v;
                    chunk[i + 1] = chunk[i + 3] = (byte) (v >> 8);
                }
                write(chunk);
                out.flush();
                // Two seconds ahead at first, so the player starts at once; then real time.
                long ahead = frames * 1000 / RATE - (System.currentTimeMillis() - start);
                if (ahead > 2000) {
                    try { Thread.sleep(ahead - 2000); } catch (InterruptedException e) { return; }
                }
            }
        }

        private void write(byte[] b) throws IOException {
            for (int off = 0; off < b.length; ) {
                int n = icy ? (int) Math.min(b.length - off, META_INT - sent) : b.length - off;
                out.write(b, off, n);
                off += n;
                sent += n;
                if (icy && sent == META_INT) {
                    meta();
                    sent = 0;
                }
            }
        }

        /** StreamTitle changes every 5 s; between changes an empty block. */
        private void meta() throws IOException {
            String title = "Utwór " + (System.currentTimeMillis() / 5000 % 100) + " – " + id;
            if (title.equals(lastTitle)) {
                out.write(0);
                return;
            }
            lastTitle = title;
            byte[] text = ("StreamTitle='" + title + "';").getBytes(StandardCharsets.UTF_8);
            int blocks = (text.length + 15) / 16;
            byte[] block = new byte[1 + blocks * 16];
            block[0] = (byte) blocks;
            System.arraycopy(text, 0, block, 1, text.length);
            out.write(block);
        }
    }
}

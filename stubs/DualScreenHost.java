/*
 * Stand-in for the PC program (the host) of DualScreen, which can't be had here: generated
 * pictures and tone instead of the PC's screen and sound, JDK only.
 * Run: java stubs/DualScreenHost.java [--port N] [--pin P] [--no-encoder]
 * Console: extend | mirror | stop, sent to the running streams as a switch record.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

public class DualScreenHost {
  static final int PORT = 47800;
  static final String DISCOVER = "DUALSCREEN_DISCOVER";
  static final String ANSWER = "DUALSCREEN_HOST";
  static final String PAGE = "<!doctype html><meta charset=utf-8>"
      + "<h1>DualScreen-Host</h1>"
      + "<p><button onclick=\"DualScreen.show('extend')\">Erweitern</button>"
      + "<p><button onclick=\"DualScreen.show('mirror')\">PC spiegeln</button>"
      + "<p><button onclick=\"DualScreen.startMirror()\">Handy spiegeln</button>"
      + "<p><button onclick=\"DualScreen.stopMirror()\">Spiegeln beenden</button>";

  private final int wantedPort;
  private final String pin;
  private final boolean encoder;
  private final List<DataOutputStream> streams = new CopyOnWriteArrayList<>();
  private final ExecutorService pool = Executors.newCachedThreadPool();
  private HttpServer http;
  private DatagramSocket udp;

  public DualScreenHost(int port, String pin, boolean encoder) {
    this.wantedPort = port;
    this.pin = pin;
    this.encoder = encoder;
  }

  public static void main(String[] args) throws Exception {
    int port = PORT;
    String pin = null;
    boolean encoder = true;
    for (int i = 0; i < args.length; i++) {
      switch (args[i]) {
        case "--port" -> port = Integer.parseInt(args[++i]);
        case "--pin" -> pin = args[++i];
        case "--no-encoder" -> encoder = false;
        default -> throw new IllegalArgumentException("unknown option " + args[i]);
      }
    }
    DualScreenHost host = new DualScreenHost(port, pin, encoder);
    host.start();
    System.out.println("DualScreen host stand-in on port " + host.port());
    BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
    for (String line; (line = console.readLine()) != null; ) {
      if (!line.isBlank()) host.send(line.trim());
    }
  }

  public void start() throws IOException {
    http = HttpServer.create(new InetSocketAddress(wantedPort), 0);
    http.setExecutor(pool);
    http.createContext("/", this::page);
    http.createContext("/api/device/fast", this::fast);
    http.createContext("/api/device/audio", this::audio);
    http.createContext("/api/mirror/frame", this::mirrorFrame);
    http.createContext("/api/device/fast/stop", this::release);
    http.start();
    udp = new DatagramSocket(port());
    pool.execute(this::discovery);
  }

  public int port() {
    return http.getAddress().getPort();
  }

  public void stop() {
    udp.close();
    http.stop(0);
    pool.shutdownNow();
  }

  public void send(String to) {
    for (DataOutputStream out : streams) {
      try {
        record(out, 'S', to.getBytes(StandardCharsets.UTF_8));
      } catch (IOException e) {
        streams.remove(out);
      }
    }
    System.out.println("switch " + to + " sent");
  }

  private void discovery() {
    byte[] buf = new byte[256];
    while (!udp.isClosed()) {
      try {
        DatagramPacket p = new DatagramPacket(buf, buf.length);
        udp.receive(p);
        if (!new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8).trim().equals(DISCOVER)) continue;
        byte[] answer = (ANSWER + " " + port()).getBytes(StandardCharsets.UTF_8);
        udp.send(new DatagramPacket(answer, answer.length, p.getSocketAddress()));
      } catch (IOException e) {
      }
    }
  }

  private void page(HttpExchange ex) throws IOException {
    if (!ex.getRequestURI().getPath().equals("/")) {
      text(ex, 404, "Nicht gefunden");
      return;
    }
    ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
    text(ex, 200, PAGE);
  }

  private boolean pinOk(HttpExchange ex, String header) throws IOException {
    if (pin == null || pin.equals(ex.getRequestHeaders().getFirst(header))) return true;
    text(ex, 401, "PIN falsch");
    return false;
  }

  private void fast(HttpExchange ex) throws IOException {
    if (!pinOk(ex, "x-dualscreen-pin")) return;
    if (!encoder) {
      text(ex, 503, "Encoder nicht verfügbar");
      return;
    }
    String query = ex.getRequestURI().getQuery();
    String source = query != null && query.contains("source=mirror") ? "mirror" : "extend";
    System.out.println("fast " + source);
    ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
    ex.sendResponseHeaders(200, 0);
    DataOutputStream out = new DataOutputStream(ex.getResponseBody());
    streams.add(out);
    try (out) {
      for (int n = 1; ; n++) {
        record(out, 'F', picture(source, n));
        Thread.sleep(200);
      }
    } catch (IOException | InterruptedException e) {
      System.out.println("fast " + source + " closed");
    } finally {
      streams.remove(out);
    }
  }

  private static void record(DataOutputStream out, char kind, byte[] payload) throws IOException {
    synchronized (out) {
      out.writeByte(kind);
      out.writeInt(payload.length);
      out.write(payload);
      out.flush();
    }
  }

  private static byte[] picture(String source, int n) throws IOException {
    boolean mirror = source.equals("mirror");
    int w = mirror ? 1280 : 720;
    int h = mirror ? 720 : 1280;
    BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = img.createGraphics();
    g.setColor(mirror ? new Color(0x1B5E20) : new Color(0x0D47A1));
    g.fillRect(0, 0, w, h);
    g.setColor(Color.WHITE);
    g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 64));
    g.drawString("DualScreen " + source, 40, 120);
    g.drawString("Bild " + n, 40, 220);
    g.dispose();
    ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
    ImageIO.write(img, "jpg", jpeg);
    return jpeg.toByteArray();
  }

  private void audio(HttpExchange ex) throws IOException {
    if (!pinOk(ex, "x-dualscreen-pin")) return;
    int rate = 48000;
    ex.getResponseHeaders().set("X-Audio-Rate", String.valueOf(rate));
    ex.sendResponseHeaders(200, 0);
    byte[] chunk = new byte[rate / 10 * 4];   // 100 ms, 4 bytes a frame
    try (OutputStream out = ex.getResponseBody()) {
      for (long t = 0; ; ) {
        for (int i = 0; i < chunk.length; i += 4, t++) {
          short s = (short) (Math.sin(2 * Math.PI * 440 * t / rate) * 8000);
          chunk[i] = chunk[i + 2] = (byte) s;
          chunk[i + 1] = chunk[i + 3] = (byte) (s >> 8);
        }
        out.write(chunk);
        out.flush();
        Thread.sleep(100);
      }
    } catch (IOException | InterruptedException e) {
      System.out.println("audio closed");
    }
  }

  private void mirrorFrame(HttpExchange ex) throws IOException {
    if (!pinOk(ex, "X-DualScreen-Pin")) return;
    byte[] jpeg = ex.getRequestBody().readAllBytes();
    Files.write(Path.of("mirror-frame.jpg"), jpeg);
    System.out.println("mirror frame " + jpeg.length + " bytes");
    text(ex, 200, "ok");
  }

  private void release(HttpExchange ex) throws IOException {
    System.out.println("fast stop: display released");
    text(ex, 200, "ok");
  }

  private static void text(HttpExchange ex, int code, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    ex.sendResponseHeaders(code, bytes.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(bytes);
    }
  }
}

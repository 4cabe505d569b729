/*
 * STAND-IN, not the device: a plain Wi-Fi microscope on this machine, so that the app's live view
 * and settings screen can run without the hardware. Written from the app's own requests and
 * parsers (MjpegActivity, SettingActivity). It answers on 127.0.0.1:
 *   :80 and :8080  /wizardvideo.asp     the settings page, made from the current state
 *                  /apply.cgi           resolution index (action=video_idx) or frame rate
 *                                       (action=video_frame), as the settings screen sends them
 *                  /updateNPNvram.cgi   the hardware-trigger counter, as digits
 *                  /trigger             presses the hardware trigger (as pressTrigger() does)
 *   :8899          /                    multipart MJPEG: the JPEG files of the given folder, in
 *                                       turn, scaled to the current resolution, at the frame rate
 *                  /?action=command     sets a control (id, value), shown on the next page
 * Run by itself: java stubs/microscope/microscope/MicroscopeStandIn.java FOLDER_OF_JPEGS
 */
package microscope;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

public class MicroscopeStandIn {
    /** The sizes the camera offers (index, enabled, width, height), as the page lists them. */
    static final String[] RESOLUTIONS = {"0,1,640,480", "1,1,800,600", "2,1,1280,720", "3,0,1920,1080"};
    /** Control name, id, min, max, step, default. */
    static final String[][] CONTROLS = {{"Brightness", "9963776", "-64", "64", "1", "0"},
            {"Contrast", "9963777", "0", "64", "1", "32"}};

    private final List<BufferedImage> images = new ArrayList<>();
    private final List<HttpServer> servers = new ArrayList<>();
    private final Map<String, String> values = new LinkedHashMap<>();
    private ExecutorService executor;
    private volatile boolean running;
    private volatile int resolution = 0;
    private volatile int fps = 30;
    private volatile int trigger = 0;

    public static void main(String[] args) throws IOException {
        new MicroscopeStandIn().start(new File(args.length > 0 ? args[0] : "."));
        System.out.println("microscope stand-in on 127.0.0.1:80, :8080 and :8899");
    }

    /** Loads the folder's JPEG files and starts answering. */
    public synchronized void start(File folder) throws IOException {
        File[] files = folder.listFiles((dir, name) -> name.toLowerCase().matches(".*\\.jpe?g"));
        Arrays.sort(files);
        for (File file : files) {
            images.add(ImageIO.read(file));
        }
        for (String[] control : CONTROLS) {
            values.put(control[1], control[5]);
        }
        executor = Executors.newCachedThreadPool();
        running = true;
        for (int port : new int[]{80, 8080, 8899}) {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 16);
            server.createContext("/", port == 8899 ? this::stream : this::web);
            server.setExecutor(executor);
            server.start();
            servers.add(server);
        }
    }

    /** The device stops answering. */
    public synchronized void stop() {
        running = false;
        for (HttpServer server : servers) {
            server.stop(0);
        }
        servers.clear();
        executor.shutdownNow();
    }

    public void pressTrigger() {
        trigger++;
    }

    public int[] getResolution() {
        String[] entry = RESOLUTIONS[resolution].split(",");
        return new int[]{Integer.parseInt(entry[2]), Integer.parseInt(entry[3])};
    }

    public int getFps() {
        return fps;
    }

    public String getControl(String id) {
        return values.get(id);
    }

    private void web(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/wizardvideo.asp")) {
            reply(exchange, 200, page());
        } else if (path.equals("/apply.cgi")) {
            if ("video_idx".equals(query.get("action"))) {
                resolution = Integer.parseInt(query.get("video_idx_sel"));
            } else if ("video_frame".equals(query.get("action"))) {
                fps = Integer.parseInt(query.get("video_frame_sel"));
            }
            reply(exchange, 200, "OK");
        } else if (path.equals("/updateNPNvram.cgi") && query.containsKey("camera_gpio_trigger")) {
            reply(exchange, 200, trigger + "\r\n");
        } else if (path.equals("/trigger")) {
            pressTrigger();
            reply(exchange, 200, "OK");
        } else {
            reply(exchange, 404, "Not Found");
        }
    }

    private String page() {
        int[] size = getResolution();
        StringBuilder page = new StringBuilder("<html><script>\n");
        page.append("var cameraWidth=\"").append(size[0]).append("\";\n");
        page.append("var cameraHeight=\"").append(size[1]).append("\";\n");
        page.append("var cameraList = \"").append(String.join("#", RESOLUTIONS)).append("\";\n");
        page.append("var video_idx_save = \"").append(resolution).append("\";\n");
        page.append("var video_frame_save = \"").append(fps).append("\";\n");
        page.append("var controls = [\n");
        for (int i = 0; i < CONTROLS.length; i++) {
            String[] c = CONTROLS[i];
            page.append(i == 0 ? "" : ",\n").append("{\n\"name\": \"").append(c[0]).append("\",\n\"id\": \"").append(c[1])
                    .append("\",\n\"min\": \"").append(c[2]).append("\",\n\"max\": \"").append(c[3])
                    .append("\",\n\"step\": \"").append(c[4]).append("\",\n\"default_v\": \"").append(c[5])
                    .append("\",\n\"value\": \"").append(values.get(c[1])).append("\"\n}");
        }
        return page.append("\n];\n</script></html>\n").toString();
    }

    private void stream(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        if ("command".equals(query.get("action"))) {
            boolean known = values.containsKey(query.get("id")) && query.get("value") != null;
            if (known) {
                values.put(query.get("id"), query.get("value"));
            }
            reply(exchange, known ? 200 : 400, known ? "OK" : "unknown control");
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace;boundary=frame");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int n = 0; running && !images.isEmpty(); n++) {
                byte[] jpeg = frame(images.get(n % images.size()));
                out.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n")
                        .getBytes(StandardCharsets.US_ASCII));
                out.write(jpeg);
                out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                Thread.sleep(1000 / Math.max(1, fps));
            }
        } catch (IOException | InterruptedException e) {
            // the viewer went away or the device stopped
        }
    }

    private byte[] frame(BufferedImage image) throws IOException {
        int[] size = getResolution();
        BufferedImage scaled = new BufferedImage(size[0], size[1], BufferedImage.TYPE_INT_RGB);
        Graphics2D g = scaled.createGraphics();
        g.drawImage(image, 0, 0, size[0], size[1], null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(scaled, "jpg", out);
        return out.toByteArray();
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            query.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
        }
        return query;
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

// Stand-in for the outside servers the app reaches, on 127.0.0.1: the station's site (its
// /app-homepage/ JSON with the show on air), the live HLS stream (a rolling playlist of ADTS audio
// segments), podcast audio files, and the album-art search with its artwork, answered from a small
// catalog by the search term. The app keeps its own http URLs; a run points the JVM's
// http.proxyHost / http.proxyPort here, so every request arrives with its whole URL.
package station;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class StationServer {

    private static final int SEGMENT_MS = 2000;
    private static final int ADTS_FRAMES_PER_SEGMENT = 86; // 1024 samples each at 44.1 kHz
    private static final int PODCAST_SECONDS = 600;
    private static final Pattern ARTWORK = Pattern.compile("/artwork/\\w+/(\\d+)x(\\d+)bb\\.png");

    private final HttpServer server;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final List<String[]> catalog = new ArrayList<>(Arrays.asList(
            new String[]{"Northern Lights", "Midnight Drive", "a1"},
            new String[]{"The Quiet Hours", "Slow Morning", "b2"},
            new String[]{"Demo Band", "Untitled Demo", null}));
    private volatile String onAirName = "The Morning Show";
    private volatile String onAirPhone = "555-0100";

    public StationServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Sends the JVM's plain http traffic, the app's included, to this server. */
    public StationServer useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(getPort()));
        return this;
    }

    /** Every URL asked for so far, as the client sent it. */
    public List<String> getRequests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** A null name serves the homepage with no on-air article. */
    public void setOnAir(String name, String phone) {
        onAirName = name;
        onAirPhone = phone;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        requests.add(uri.toString());
        String path = uri.getPath();
        try {
            Matcher artwork = ARTWORK.matcher(path);
            if (path.equals("/app-homepage/")) {
                send(exchange, 200, "application/json", homepage().getBytes(StandardCharsets.UTF_8));
            } else if (path.endsWith(".m3u8")) {
                send(exchange, 200, "application/vnd.apple.mpegurl", livePlaylist().getBytes(StandardCharsets.UTF_8));
            } else if (path.endsWith(".aac")) {
                // Every .aac path gets the same silent segment whatever its sequence number,
                // unlike a live stream, whose segments carry new audio.
                send(exchange, 200, "audio/aac", adtsSegment());
            } else if (path.endsWith("/wsSearch")) {
                send(exchange, 200, "application/json", search(uri.getRawQuery()).getBytes(StandardCharsets.UTF_8));
            } else if (artwork.matches()) {
                send(exchange, 200, "image/png", png(Integer.parseInt(artwork.group(1)), Integer.parseInt(artwork.group(2))));
            } else if (path.startsWith("/podcasts/") && path.endsWith(".wav")) {
                sendWav(exchange);
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException e) {
            send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private String homepage() throws JSONException {
        JSONArray articles = new JSONArray();
        if (onAirName != null) {
            articles.put(new JSONObject()
                    .put("title", onAirName)
                    .put("on_air", new JSONObject().put("phone", onAirPhone)));
        }
        return new JSONObject().put("requiredSections", new JSONObject()
                .put("widget_onair", new JSONObject().put("articles", articles))).toString();
    }

    /** A live window of three segments that moves on with the clock. */
    private String livePlaylist() {
        long sequence = System.currentTimeMillis() / SEGMENT_MS;
        StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n")
                .append("#EXT-X-MEDIA-SEQUENCE:").append(sequence).append('\n');
        for (long i = sequence; i < sequence + 3; i++) {
            playlist.append("#EXTINF:2.0,\nsegment-").append(i).append(".aac\n");
        }
        return playlist.toString();
    }

    /** Silent AAC-LC mono frames at 44.1 kHz, each behind its ADTS header. */
    private byte[] adtsSegment() {
        byte[] silence = {0x00, 0x00, 0x00, 0x07};
        int length = 7 + silence.length;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < ADTS_FRAMES_PER_SEGMENT; i++) {
            out.write(new byte[]{(byte) 0xFF, (byte) 0xF1, 0x50, (byte) (0x40 | (length >> 11)),
                    (byte) (length >> 3), (byte) (((length & 7) << 5) | 0x1F), (byte) 0xFC}, 0, 7);
            out.write(silence, 0, silence.length);
        }
        return out.toByteArray();
    }

    /** The catalog's songs whose artist and title hold every word of the term, up to limit. */
    private String search(String rawQuery) throws JSONException, IOException {
        String term = "";
        int limit = 50;
        // Only term and limit are read. The iTunes Search API also honours parameters such as
        // media, entity and country, and they are ignored here.
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] nameValue = pair.split("=", 2);
            String value = nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "";
            if (nameValue[0].equals("term")) {
                term = value.trim().toLowerCase(Locale.ROOT);
            } else if (nameValue[0].equals("limit")) {
                limit = Integer.parseInt(value);
            }
        }
        if (term.isEmpty()) {
            return new JSONObject().put("errorMessage", "Invalid value(s) for key(s): [term]").toString();
        }
        JSONArray results = new JSONArray();
        for (String[] song : catalog) {
            List<String> words = Arrays.asList((song[0] + " " + song[1]).toLowerCase(Locale.ROOT).split("\\s+"));
            if (results.length() < limit && words.containsAll(Arrays.asList(term.split("\\s+")))) {
                JSONObject result = new JSONObject().put("artistName", song[0]).put("trackName", song[1]);
                if (song[2] != null) {
                    result.put("artworkUrl100", "http://art.example/artwork/" + song[2] + "/100x100bb.png");
                }
                results.put(result);
            }
        }
        return new JSONObject().put("resultCount", results.length()).put("results", results).toString();
    }

    /** A solid image of the asked size. */
    private byte[] png(int width, int height) throws IOException {
        // The artwork id in the path is ignored. Every artwork URL gives the same solid orange
        // image at the asked size, where the real service returns that album's cover.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, Color.ORANGE.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** Ten minutes of 8 kHz 8-bit mono silence. */
    private void sendWav(HttpExchange exchange) throws IOException {
        int dataLength = 8000 * PODCAST_SECONDS;
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataLength)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataLength);
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.sendResponseHeaders(200, 44 + dataLength);
        byte[] second = new byte[8000];
        Arrays.fill(second, (byte) 0x80);
        try (OutputStream body = exchange.getResponseBody()) {
            body.write(header.array());
            for (int i = 0; i < PODCAST_SECONDS; i++) {
                body.write(second);
            }
        } catch (IOException e) {
            // the player stopped reading
        }
    }

    private void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

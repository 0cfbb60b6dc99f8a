/*
 * Stand-in for the map's tile servers (the masks in _CONFIG.TILES_URLS_MASKS), which can't be had
 * here. It is no renderer: GET .../{z}/{x}/{y}.png answers a small solid PNG whose colour tells the
 * layer (the path before z) and the tile apart; a tile outside the zoom range 0..17 or outside the
 * z grid answers 404. The app is pointed at it by the system property quaneno.tiles.url.
 */
package stubs;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ServerSocketFactory;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

public class TileServerStub extends Dispatcher {
    private static final Pattern TILE = Pattern.compile("/(?:([a-z]+)/)?(\\d+)/(\\d+)/(\\d+)\\.png");
    private static final String[] LAYERS = { null, "hiking", "cycling", "mtb" };
    private final MockWebServer server = new MockWebServer();
    /** How many tiles were served, for the tests. */
    public final AtomicInteger served = new AtomicInteger();

    public String start() throws IOException {
        server.setDispatcher(this);
        // each reply goes out at once: with Nagle's algorithm its last part waited for the
        // client's delayed ACK, some 40 ms a tile
        server.setServerSocketFactory(new ServerSocketFactory() {
            @Override
            public ServerSocket createServerSocket() throws IOException {
                return new ServerSocket() {
                    @Override
                    public Socket accept() throws IOException {
                        Socket socket = super.accept();
                        socket.setTcpNoDelay(true);
                        return socket;
                    }
                };
            }

            @Override
            public ServerSocket createServerSocket(int port) {
                throw new UnsupportedOperationException();
            }

            @Override
            public ServerSocket createServerSocket(int port, int backlog) {
                throw new UnsupportedOperationException();
            }

            @Override
            public ServerSocket createServerSocket(int port, int backlog, InetAddress address) {
                throw new UnsupportedOperationException();
            }
        });
        server.start(0);
        return "http://127.0.0.1:" + server.getPort();
    }

    public void stop() throws IOException {
        server.shutdown();
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        Matcher m = TILE.matcher(request.getPath());
        if (!m.matches())
            return new MockResponse().setResponseCode(404);
        int layer = java.util.Arrays.asList(LAYERS).indexOf(m.group(1));
        int z = Integer.parseInt(m.group(2)), x = Integer.parseInt(m.group(3)), y = Integer.parseInt(m.group(4));
        if (layer < 0 || z > 17 || x >= 1 << z || y >= 1 << z)
            return new MockResponse().setResponseCode(404);
        served.incrementAndGet();
        return new MockResponse().setHeader("Content-Type", "image/png").setBody(new Buffer().write(png(layer, z, x, y)));
    }

    /** The base layer is opaque, its hue by tile; overlays are translucent, one colour each. */
    static byte[] png(int layer, int z, int x, int y) {
        Color colour = layer == 0
                ? Color.getHSBColor(((x + y + z) % 12) / 12f, 0.25f, 0.95f)
                : new Color(new int[] { 0, 0xd03030, 0x3050d0, 0x9030c0 }[layer] | 0x50000000, true);
        BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB);
        for (int i = 0; i < 256; i++)
            for (int j = 0; j < 256; j++)
                image.setRGB(i, j, colour.getRGB());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}

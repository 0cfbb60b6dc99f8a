/*
 * Stand-in for the QuaneNo app's server, which can't be had: written from the client's code alone
 * (coms/ApiClient, com/Message; see ../shared/protocol.md). One okhttp MockWebServer on 127.0.0.1
 * gives the transport: a request asking for a WebSocket is upgraded, and each binary frame on it
 * is one Message, answered by StubProtocol from what StubData holds in memory for this run. The
 * same server also takes the crash reports of ErrorReportingActivity (any POST) and serves files
 * for the app-upgrade download (GET /download/NAME).
 *
 *   QuaneNoServerStub server = new QuaneNoServerStub();
 *   server.start()                  // or start(port); both return url():
 *                                   // "ws://127.0.0.1:PORT", for the property quaneno.server.url
 *   server.reportUrl()              // "http://127.0.0.1:PORT/report", for quaneno.report.url
 */
package stubs;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import eu.quaneno.com.Message;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import okio.ByteString;

public class QuaneNoServerStub {
    private final MockWebServer server = new MockWebServer();
    private final StubData data = new StubData();
    private final Set<Session> sessions = ConcurrentHashMap.newKeySet();
    private final StubProtocol protocol = new StubProtocol(data, sessions);
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final List<String> reports = new CopyOnWriteArrayList<>();

    /** Listens on 127.0.0.1 at a free port; returns url(). */
    public String start() throws IOException {
        return start(0);
    }

    public String start(int port) throws IOException {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return QuaneNoServerStub.this.dispatch(request);
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), port);
        return url();
    }

    public void shutdown() throws IOException {
        for (Session session : sessions) {
            session.webSocket.close(1001, "server stand-in shutting down");
        }
        server.shutdown();
    }

    public String url() {
        return "ws://127.0.0.1:" + server.getPort();
    }

    public String reportUrl() {
        return "http://127.0.0.1:" + server.getPort() + "/report";
    }

    /** The newest app version offered to the app (subject 4); 278 is the app's own. */
    public void setAppVersion(int version, String url, int size) {
        synchronized (data) {
            data.appVersion = version;
            data.appUrl = url;
            data.appSize = size;
        }
    }

    /** Serves the bytes at the returned URL (http://127.0.0.1:PORT/download/NAME). */
    public String serveFile(String name, byte[] content) {
        files.put(name, content);
        return "http://127.0.0.1:" + server.getPort() + "/download/" + name;
    }

    /** Bodies of the crash reports received, e.g. "deviceId=...&errorMessage=...". */
    public List<String> reports() {
        return new ArrayList<>(reports);
    }

    /** The usage-log entries received (15), in order. */
    public List<StubData.UsageEntry> usage() {
        synchronized (data) {
            return new ArrayList<>(data.usage);
        }
    }

    public List<StubData.User> users() {
        synchronized (data) {
            return new ArrayList<>(data.users.values());
        }
    }

    /** By device id, as last identified (75). */
    public Map<String, StubData.Device> devices() {
        synchronized (data) {
            return new LinkedHashMap<>(data.devices);
        }
    }

    public List<StubData.Track> tracks() {
        synchronized (data) {
            return new ArrayList<>(data.tracks.values());
        }
    }

    public List<StubData.Route> routes() {
        synchronized (data) {
            return new ArrayList<>(data.routes.values());
        }
    }

    public List<StubData.Event> events() {
        synchronized (data) {
            return new ArrayList<>(data.events.values());
        }
    }

    private MockResponse dispatch(RecordedRequest request) {
        if ("websocket".equalsIgnoreCase(request.getHeader("Upgrade"))) {
            return new MockResponse().withWebSocketUpgrade(new Session());
        }
        if ("POST".equals(request.getMethod())) {
            reports.add(request.getBody().readUtf8());
            return new MockResponse().setBody("OK");
        }
        String path = request.getPath();
        byte[] file = (path != null && path.startsWith("/download/")) ? files.get(path.substring(10)) : null;
        if ("GET".equals(request.getMethod()) && file != null) {
            return new MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive")
                    .setBody(new Buffer().write(file));
        }
        return new MockResponse().setResponseCode(404);
    }

    /** One open WebSocket and the user its last frame named (the target of pushes). */
    class Session extends WebSocketListener {
        WebSocket webSocket;
        volatile int userId;

        void send(Message message) {
            webSocket.send(ByteString.of(message.getBytes()));
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            this.webSocket = webSocket;
            sessions.add(this);
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            // A frame too short for the header has no ticket to answer to.
            if (bytes.size() >= 20) {
                protocol.handle(this, new Message(bytes.toByteArray()));
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(1000, null);
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            sessions.remove(this);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            sessions.remove(this);
        }
    }
}

/*
 * Stands up a loopback HTTP server on a free port and points Const.FCM_URL at it, so push sends
 * made by the app land in a queue and never leave the machine. Each request body is read whole as
 * UTF-8 and queued, and the server answers 200 with no body. take() parses the next body into the
 * device token and the message JSON, and isQuiet() checks that nothing arrives. close() stops the
 * server and restores the earlier URL, so tests open it with try-with-resources.
 */
package com.ellera;

import com.ellera.Utils.Const;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** A local push endpoint on 127.0.0.1 that Const.FCM_URL points at while a test runs. */
public class PushServer implements AutoCloseable {

    private final HttpServer server;
    private final BlockingQueue<String> requests = new LinkedBlockingQueue<>();
    /**
     * Captured during field initialisation, which runs before the constructor body overwrites
     * Const.FCM_URL, so close() can restore the value that was in force before this instance.
     */
    private final String previousUrl = Const.FCM_URL;

    public PushServer() throws Exception {
        // Port 0 lets the system pick any free port. The port actually chosen is read back from
        // getAddress() once the server has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                in.transferTo(body);
                requests.add(body.toString(StandardCharsets.UTF_8.name()));
            }
            // A length of -1 sends the 200 with no body at all.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        Const.FCM_URL = "http://127.0.0.1:" + server.getAddress().getPort() + "/fcm/send";
    }

    /** The next request's device token and its data "message" JSON, or fails after 5 s. */
    public Push take() throws Exception {
        // Returns null after 5 seconds with nothing queued, which becomes the assertion failure
        // below.
        String body = requests.poll(5, TimeUnit.SECONDS);
        if (body == null) {
            throw new AssertionError("no push request reached the server");
        }
        JSONObject request = new JSONObject(body);
        // data.message holds a JSON string rather than an object, so it is parsed a second time.
        return new Push(request.getString("to"), new JSONObject(request.getJSONObject("data").getString("message")));
    }

    /** True when no request arrives within a second. */
    public boolean isQuiet() throws Exception {
        // A request that does arrive is consumed here, so a later take() will not see it.
        return requests.poll(1, TimeUnit.SECONDS) == null;
    }

    @Override
    public void close() {
        server.stop(0);
        Const.FCM_URL = previousUrl;
    }

    public static class Push {
        public final String to;
        public final JSONObject message;

        Push(String to, JSONObject message) {
            this.to = to;
            this.message = message;
        }
    }
}

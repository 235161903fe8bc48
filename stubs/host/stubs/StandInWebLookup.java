/* Stand-in for the maker's web lookup service (not reachable here): answers GET /lookups on 127.0.0.1:8051 with the stand-in streamers' serials, addresses and UDNs. */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public final class StandInWebLookup {

    public static final int PORT = 8051;
    /** The address the app's "web_discovery_url" setting points at. */
    public static final String URL = "http://" + StandInStreamer.HOST + ":" + PORT + "/lookups";

    private StandInWebLookup() {}

    static void start(final StandInStreamer streamer) throws IOException {
        HttpServer server = StandInStreamer.bind(PORT);
        server.createContext("/lookups", ex -> {
            StringBuilder x = new StringBuilder("<?xml version=\"1.0\"?><lookups>");
            for (StandInStreamer.Device d : streamer.devices.values())
                if (d.online)
                    x.append("<lookup serial=\"").append(d.serial).append("\" internalip=\"").append(StandInStreamer.HOST)
                            .append("\" udn=\"").append(d.udn).append("\"/>");
            byte[] body = x.append("</lookups>").toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(body); }
        });
        server.start();
    }
}

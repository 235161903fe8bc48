/* Helper for the stand-ins of the UPnP library and the streamer (host side only): a minimal HTTP/1.1 client that sends any method (SUBSCRIBE, NOTIFY...), and small XML helpers. */
package stubs;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

final class Http {

    private Http() {}

    /**
     * One exchange on its own connection. Returns the body; fills replyHeaders (names upper-cased)
     * when given. Statuses of 400 and up throw, except 500, which carries SOAP faults.
     */
    static byte[] exchange(String method, String url, Map<String, String> headers, String body,
                           Map<String, String> replyHeaders) throws IOException {
        URL u = new URL(url);
        int port = u.getPort() < 0 ? 80 : u.getPort();
        byte[] data = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(u.getHost(), port), 3000);
            socket.setSoTimeout(5000);
            StringBuilder request = new StringBuilder(method).append(' ').append(u.getFile().isEmpty() ? "/" : u.getFile())
                    .append(" HTTP/1.1\r\nHost: ").append(u.getHost()).append(':').append(port)
                    .append("\r\nConnection: close\r\nContent-Length: ").append(data.length).append("\r\n");
            if (headers != null)
                for (Map.Entry<String, String> h : headers.entrySet())
                    request.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
            OutputStream out = socket.getOutputStream();
            out.write(request.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
            out.write(data);
            out.flush();
            // The body runs to the end of the stream, as the request asks the server to close. The
            // reply's Content-Length is never read, unlike HttpURLConnection, which frames the
            // body by it and can keep the connection open.
            byte[] response = readAll(socket.getInputStream());
            int split = indexOf(response, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            if (split < 0) throw new IOException(method + " " + url + ": no HTTP response");
            String[] lines = new String(response, 0, split, StandardCharsets.ISO_8859_1).split("\r\n");
            int code = Integer.parseInt(lines[0].split(" ")[1]);
            boolean chunked = false;
            for (int i = 1; i < lines.length; i++) {
                int colon = lines[i].indexOf(':');
                if (colon < 0) continue;
                String name = lines[i].substring(0, colon).trim().toUpperCase(), value = lines[i].substring(colon + 1).trim();
                if (replyHeaders != null) replyHeaders.put(name, value);
                chunked |= name.equals("TRANSFER-ENCODING") && value.equalsIgnoreCase("chunked");
            }
            byte[] content = java.util.Arrays.copyOfRange(response, split + 4, response.length);
            if (code >= 400 && code != 500) throw new IOException(method + " " + url + ": HTTP " + code);
            return chunked ? dechunk(content) : content;
        }
    }

    private static byte[] dechunk(byte[] in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int pos = 0;
        while (pos < in.length) {
            int eol = indexOf(java.util.Arrays.copyOfRange(in, pos, in.length), new byte[]{'\r', '\n'});
            if (eol < 0) break;
            int size = Integer.parseInt(new String(in, pos, eol, StandardCharsets.ISO_8859_1).split(";")[0].trim(), 16);
            if (size == 0) break;
            out.write(in, pos + eol + 2, size);
            pos += eol + 2 + size + 2;
        }
        return out.toByteArray();
    }

    private static int indexOf(byte[] data, byte[] pattern) {
        outer:
        for (int i = 0; i + pattern.length <= data.length; i++) {
            for (int j = 0; j < pattern.length; j++)
                if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        in.close();
        return out.toByteArray();
    }

    static Document parse(byte[] xml) throws IOException {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
        } catch (javax.xml.parsers.ParserConfigurationException | org.xml.sax.SAXException e) {
            throw new IOException(e);
        }
    }

    /** Child elements with the given local name (all child elements for null). */
    static List<Element> children(Element parent, String localName) {
        List<Element> list = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && (localName == null || localName.equals(n.getLocalName()))) list.add((Element) n);
        return list;
    }

    static Element child(Element parent, String localName) {
        List<Element> list = parent == null ? new ArrayList<Element>() : children(parent, localName);
        return list.isEmpty() ? null : list.get(0);
    }

    /** Trimmed text of the first such child, "" when there is none. */
    static String text(Element parent, String localName) {
        Element e = child(parent, localName);
        return e == null ? "" : e.getTextContent().trim();
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}

/* Stand-in for the native UPnP library platinum-jni (not available here): a Robolectric shadow of com.velrevo.platinum.UPnP that is a small UPnP control point (SSDP search on loopback, description, SOAP, GENA, ContentDirectory over HTTP) plus the app's local audio HTTP server. */
package stubs;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.velrevo.platinum.UPnP;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.w3c.dom.Element;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Implements(UPnP.class)
public class ShadowUPnP {

    private static final AtomicLong handles = new AtomicLong();
    private static final Map<Long, ShadowUPnP> live = new ConcurrentHashMap<>();
    private static final List<String> ECHOED = Arrays.asList("InAudioSource", "NewAudioSourceValue", "Zone");

    @RealObject UPnP real;

    /** Every device known by UDN: renderers and the media servers embedded in them. */
    private final Map<String, Dev> devices = new ConcurrentHashMap<>();
    private final Set<String> reportedServers = ConcurrentHashMap.newKeySet();
    /** Subscription ids by event URL. */
    private final Map<String, String> sids = new ConcurrentHashMap<>();
    private final ExecutorService control = Executors.newSingleThreadExecutor(daemon("platinum-control"));
    private final ExecutorService discovery = Executors.newSingleThreadExecutor(daemon("platinum-discovery"));
    private HttpServer eventServer, audioServer;
    private Object crashObject;

    static final class Dev {
        String udn, friendlyName, modelName, modelNumber, deviceType, serial, ip, descriptionUrl;
        boolean server;
        final List<Svc> services = new ArrayList<>();
        final List<Dev> embedded = new ArrayList<>();
    }

    static final class Svc {
        String type, id, controlUrl, eventUrl;
        Dev dev;
        /** Action name to {input argument names, output argument names}. */
        final Map<String, List<List<String>>> actions = new LinkedHashMap<>();
    }

    // ---------------------------------------------------------------- life cycle

    @Implementation protected static void __staticInitializer__() {}

    @Implementation protected static long _init(String uuid) { return handles.incrementAndGet(); }

    @Implementation protected void registerCallbacks() { live.put((Long) ReflectionHelpers.getField(real, "cSelf"), this); }

    /** Starts the control point: an SSDP search runs for searchTime seconds. */
    @Implementation protected static int _start(long self, float searchTime) {
        final ShadowUPnP upnp = live.get(self);
        if (upnp == null) return -1;
        daemon("platinum-ssdp").newThread(() -> upnp.search(self, searchTime)).start();
        return 0;
    }

    @Implementation protected static int _stop(long self) {
        ShadowUPnP upnp = live.remove(self);
        if (upnp == null) return -1;
        upnp.shutdown();
        return 0;
    }

    private synchronized void shutdown() {
        control.shutdownNow();
        discovery.shutdownNow();
        if (eventServer != null) eventServer.stop(0);
        if (audioServer != null) audioServer.stop(0);
        eventServer = audioServer = null;
    }

    @Implementation protected void _onNativeCrashed(Object object) { crashObject = object; }

    /** A fault inside the control point is a crash of the native side: the app's crash callback is told. */
    private void crashed(Throwable t) {
        t.printStackTrace();
        final Object target = crashObject;
        if (target != null)
            onMain(() -> ReflectionHelpers.callInstanceMethod(target, "onNativeCrashedCallback"));
    }

    // ---------------------------------------------------------------- discovery

    @Implementation protected void _searchForManualDevice(final String descriptionUrl, String udn) {
        submit(discovery, guard(() -> {
            try {
                announce(fetchDevice(descriptionUrl));
            } catch (Exception e) {
                System.out.println("UPnP: no device at " + descriptionUrl + ": " + e);
            }
        }));
    }

    /**
     * Sends an SSDP M-SEARCH for root devices each second (multicast on loopback only, TTL 0) until the
     * time is up or the control point stops; each device that answers is fetched and announced once.
     */
    private void search(long self, float seconds) {
        Set<String> found = new HashSet<>();
        byte[] request = ("M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nMX: 1\r\nST: upnp:rootdevice\r\n\r\n")
                .getBytes(StandardCharsets.ISO_8859_1);
        // Unlike SSDP search on a real network, the M-SEARCH goes out on loopback only with TTL 0,
        // so only devices on this host can answer.
        try (MulticastSocket socket = new MulticastSocket(new InetSocketAddress("127.0.0.1", 0))) {
            socket.setNetworkInterface(NetworkInterface.getByInetAddress(InetAddress.getByName("127.0.0.1")));
            socket.setTimeToLive(0);
            byte[] buffer = new byte[2048];
            Pattern locationHeader = Pattern.compile("(?im)^LOCATION:\\s*(\\S+)");
            for (long end = System.currentTimeMillis() + (long) (seconds * 1000), next = 0; System.currentTimeMillis() < end && live.get(self) == this; ) {
                if (System.currentTimeMillis() >= next) {
                    socket.send(new DatagramPacket(request, request.length, new InetSocketAddress("239.255.255.250", 1900)));
                    next = System.currentTimeMillis() + 1000;
                }
                socket.setSoTimeout((int) Math.max(1, Math.min(next, end) - System.currentTimeMillis()));
                DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(reply);
                } catch (SocketTimeoutException quiet) {
                    continue;
                }
                Matcher location = locationHeader.matcher(new String(reply.getData(), 0, reply.getLength(), StandardCharsets.ISO_8859_1));
                // Only a device's own address is fetched (no name lookups): the answer came over loopback.
                if (location.find() && new URL(location.group(1)).getHost().equals(reply.getAddress().getHostAddress()) && found.add(location.group(1)))
                    _searchForManualDevice(location.group(1), null);
            }
        } catch (IOException e) {
            System.out.println("UPnP: SSDP search failed: " + e);
        }
    }

    /** Reports a renderer (every time it is found, as the native library does) and its media servers (once). */
    private void announce(final Dev dev) {
        register(dev);
        onMain(() -> {
            if (!dev.server)
                callback("onRendererAddedCallback", dev.friendlyName, dev.udn, dev.modelName, dev.modelNumber,
                        dev.deviceType, dev.ip, dev.descriptionUrl, dev.serial);
            for (Dev d : all(dev))
                if (d.server && reportedServers.add(d.udn))
                    callback("onServerAddedCallback", d.friendlyName, d.udn);
        });
    }

    private void register(Dev dev) {
        for (Dev d : all(dev)) devices.put(d.udn, d);
    }

    /** Checks each known renderer again: one that no longer answers is reported removed, the others re-announced. */
    private void refresh() {
        for (final Dev dev : new ArrayList<>(devices.values())) {
            if (dev.descriptionUrl == null) continue;
            submit(discovery, guard(() -> {
                try {
                    announce(fetchDevice(dev.descriptionUrl));
                } catch (Exception e) {
                    for (final Dev d : all(dev)) {
                        devices.remove(d.udn);
                        final boolean wasReported = reportedServers.remove(d.udn);
                        onMain(() -> {
                            if (!d.server) callback("onRendererRemovedCallback", d.friendlyName, d.udn);
                            else if (wasReported) callback("onServerRemovedCallback", d.friendlyName, d.udn);
                        });
                    }
                }
            }));
        }
    }

    @Implementation public void injectUuVolDiscovery() { refresh(); }

    @Implementation public void injectContentDirectoryServiceDiscovery() { refresh(); }

    @Implementation protected boolean _isDeviceAvailable(String udn) { return devices.containsKey(udn); }

    @Implementation protected String[] _getDeviceServices(String udn) {
        Dev dev = devices.get(udn);
        List<String> types = new ArrayList<>();
        if (dev != null)
            for (Svc s : services(dev)) types.add(s.type);
        return types.toArray(new String[0]);
    }

    /** Fetches a device description and the service descriptions it names. */
    private Dev fetchDevice(String descriptionUrl) throws Exception {
        URL base = new URL(descriptionUrl);
        Element root = Http.parse(Http.exchange("GET", descriptionUrl, null, null, null)).getDocumentElement();
        Dev dev = device(Http.child(root, "device"), base);
        dev.descriptionUrl = descriptionUrl;
        return dev;
    }

    private Dev device(Element e, URL base) throws Exception {
        Dev dev = new Dev();
        dev.udn = Http.text(e, "UDN").replaceFirst("^uuid:", "");
        dev.friendlyName = Http.text(e, "friendlyName");
        dev.modelName = Http.text(e, "modelName");
        dev.modelNumber = Http.text(e, "modelNumber");
        dev.serial = Http.text(e, "serialNumber");
        dev.deviceType = Http.text(e, "deviceType");
        dev.server = dev.deviceType.contains(":MediaServer:");
        dev.ip = base.getHost();
        Element list = Http.child(e, "serviceList");
        for (Element se : list == null ? new ArrayList<Element>() : Http.children(list, "service")) {
            Svc svc = new Svc();
            svc.dev = dev;
            svc.type = Http.text(se, "serviceType");
            svc.id = Http.text(se, "serviceId");
            svc.controlUrl = new URL(base, Http.text(se, "controlURL")).toString();
            svc.eventUrl = Http.text(se, "eventSubURL").isEmpty() ? null : new URL(base, Http.text(se, "eventSubURL")).toString();
            Element scpd = Http.parse(Http.exchange("GET", new URL(base, Http.text(se, "SCPDURL")).toString(), null, null, null)).getDocumentElement();
            for (Element action : Http.children(Http.child(scpd, "actionList"), "action")) {
                List<String> in = new ArrayList<>(), out = new ArrayList<>();
                Element args = Http.child(action, "argumentList");
                if (args != null)
                    for (Element arg : Http.children(args, "argument"))
                        ("in".equals(Http.text(arg, "direction")) ? in : out).add(Http.text(arg, "name"));
                svc.actions.put(Http.text(action, "name"), Arrays.asList(in, out));
            }
            dev.services.add(svc);
        }
        Element embedded = Http.child(e, "deviceList");
        if (embedded != null)
            for (Element de : Http.children(embedded, "device")) {
                Dev d = device(de, base);
                d.descriptionUrl = null;
                dev.embedded.add(d);
            }
        return dev;
    }

    private static List<Dev> all(Dev dev) {
        List<Dev> list = new ArrayList<>();
        list.add(dev);
        for (Dev d : dev.embedded) list.addAll(all(d));
        return list;
    }

    /** A device's own services first, then those of its embedded devices. */
    private static List<Svc> services(Dev dev) {
        List<Svc> list = new ArrayList<>();
        for (Dev d : all(dev)) list.addAll(d.services);
        return list;
    }

    private Svc serviceFor(String udn, String action) {
        Dev dev = udn == null ? null : devices.get(udn);
        if (dev == null) return null;
        for (Svc s : services(dev))
            if (s.actions.containsKey(action)) return s;
        return null;
    }

    // ---------------------------------------------------------------- actions

    @Implementation protected int _sendActionWithArgsOnDevice(String action, String[] names, String[] values, String udn) {
        Map<String, String> args = new LinkedHashMap<>();
        for (int i = 0; names != null && i < names.length; i++) args.put(names[i], values[i]);
        return invoke(action, args, udn, null) ? 0 : -1;
    }

    @Implementation protected void _seek(int unit, String mode, String target, String udn) {
        Map<String, String> args = new LinkedHashMap<>();
        args.put("InstanceID", Integer.toString(unit));
        args.put("Unit", mode);
        args.put("Target", target);
        invoke("Seek", args, udn, null);
    }

    @Implementation protected void _getCurrentTransportActions(int instanceId, String udn) {
        invoke("GetCurrentTransportActions", java.util.Collections.singletonMap("InstanceID", Integer.toString(instanceId)), udn, null);
    }

    /** ContentDirectory Browse of a folder's children; the result (or "error") comes back through onBrowseResultCallback. */
    @Implementation protected void _browseContentsOfFolder(String objectId, String udn, int start, int count, String sort) {
        Map<String, String> args = new LinkedHashMap<>();
        args.put("ObjectID", objectId);
        args.put("BrowseFlag", "BrowseDirectChildren");
        args.put("Filter", "*");
        args.put("StartingIndex", Integer.toString(start));
        args.put("RequestedCount", Integer.toString(count));
        args.put("SortCriteria", nz(sort));
        Reply reply = out -> {
            if (out.get("Result") == null) callback("onBrowseResultCallback", "0", "0", "0", "error");
            else callback("onBrowseResultCallback", out.get("NumberReturned"), out.get("TotalMatches"), out.get("UpdateID"), out.get("Result"));
        };
        if (!invoke("Browse", args, udn, reply)) reply.deliver(new LinkedHashMap<String, String>());
    }

    interface Reply { void deliver(Map<String, String> out); }

    /**
     * Sends a SOAP action to the service of the device that offers it. The reply is delivered on
     * the caller's looper (the main looper for threads without one), so a listener the caller
     * registers right after sending is in place first. Without a Reply the result goes to
     * onSMActionResultCallback: actionName, deviceUdn, the echoed inputs and the output arguments
     * (an output missing from the reply comes back null); a fault carries no outputs.
     */
    private boolean invoke(final String action, final Map<String, String> args, final String udn, final Reply reply) {
        final Svc svc = serviceFor(udn, action);
        if (svc == null) return false;
        final Handler target = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
        submit(control, guard(() -> {
            final Map<String, String> result = new LinkedHashMap<>();
            result.put("actionName", action);
            result.put("deviceUdn", udn);
            for (String key : ECHOED)
                if (args.containsKey(key)) result.put(key, nz(args.get(key)));
            try {
                Element response = soap(svc, action, args);
                if (response != null)
                    for (String name : svc.actions.get(action).get(1)) {
                        Element e = Http.child(response, name);
                        result.put(name, e == null ? null : e.getTextContent());
                    }
            } catch (IOException e) {
                System.out.println("UPnP: " + action + " failed: " + e);
            }
            target.post(() -> {
                if (reply != null) {
                    reply.deliver(result);
                    return;
                }
                callback("onSMActionResultCallback", result.keySet().toArray(new String[0]), result.values().toArray(new String[0]));
            });
        }));
        return true;
    }

    /** Returns the action's response element, or null for a SOAP fault. */
    private Element soap(Svc svc, String action, Map<String, String> args) throws IOException {
        StringBuilder body = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
                + "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:" + action + " xmlns:u=\"" + svc.type + "\">");
        for (Map.Entry<String, String> a : args.entrySet())
            body.append('<').append(a.getKey()).append('>').append(Http.escape(nz(a.getValue()))).append("</").append(a.getKey()).append('>');
        body.append("</u:").append(action).append("></s:Body></s:Envelope>");
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("Content-Type", "text/xml; charset=\"utf-8\"");
        headers.put("SOAPACTION", "\"" + svc.type + "#" + action + "\"");
        Element envelope = Http.parse(Http.exchange("POST", svc.controlUrl, headers, body.toString(), null)).getDocumentElement();
        Element first = Http.child(Http.child(envelope, "Body"), null);
        return first == null || first.getLocalName().equals("Fault") ? null : first;
    }

    // ---------------------------------------------------------------- events (GENA)

    @Implementation protected void _subscribeToAllServicesInDevice(final String udn) {
        submit(control, guard(() -> {
            Dev dev = devices.get(udn);
            if (dev == null) return;
            for (Svc s : services(dev)) {
                if (s.eventUrl == null) continue;
                try {
                    Map<String, String> headers = new LinkedHashMap<>();
                    headers.put("CALLBACK", "<http://127.0.0.1:" + eventServer().getAddress().getPort() + "/evt/" + s.dev.udn + "/" + s.id + ">");
                    headers.put("NT", "upnp:event");
                    // Under GENA a subscription lapses when its timeout ends unless the control
                    // point renews it. Nothing here renews it, so events stop after 1800 seconds.
                    headers.put("TIMEOUT", "Second-1800");
                    Map<String, String> replyHeaders = new LinkedHashMap<>();
                    Http.exchange("SUBSCRIBE", s.eventUrl, headers, null, replyHeaders);
                    if (replyHeaders.get("SID") != null) sids.put(s.eventUrl, replyHeaders.get("SID"));
                } catch (IOException e) {
                    System.out.println("UPnP: subscription to " + s.eventUrl + " failed: " + e);
                }
            }
        }));
    }

    @Implementation protected void _unSubscribeToAllServicesInDevice(final String udn) {
        submit(control, guard(() -> {
            Dev dev = devices.get(udn);
            if (dev == null) return;
            for (Svc s : services(dev)) {
                String sid = s.eventUrl == null ? null : sids.remove(s.eventUrl);
                if (sid == null) continue;
                try {
                    Http.exchange("UNSUBSCRIBE", s.eventUrl, java.util.Collections.singletonMap("SID", sid), null, null);
                } catch (IOException e) {
                    System.out.println("UPnP: unsubscribe failed: " + e);
                }
            }
        }));
    }

    private synchronized HttpServer eventServer() throws IOException {
        if (eventServer == null) {
            eventServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
            eventServer.createContext("/evt/", this::onNotify);
            eventServer.setExecutor(Executors.newSingleThreadExecutor(daemon("platinum-events")));
            eventServer.start();
        }
        return eventServer;
    }

    /**
     * A NOTIFY: each property of the property set becomes one state variable callback, named by the device's friendly name.
     * It is answered at once, but handed on through the control thread, after the results of the actions already sent.
     */
    private void onNotify(HttpExchange ex) throws IOException {
        String[] path = ex.getRequestURI().getPath().split("/");
        byte[] body = Http.readAll(ex.getRequestBody());
        Dev dev = path.length > 3 ? devices.get(path[2]) : null;
        boolean known = dev != null && "NOTIFY".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(known ? 200 : 412, -1);
        ex.close();
        if (!known) return;
        final String name = dev.friendlyName, service = path[3].substring(path[3].lastIndexOf(':') + 1);
        try {
            for (Element property : Http.children(Http.parse(body).getDocumentElement(), "property")) {
                final Element variable = Http.child(property, null);
                if (variable == null) continue;
                submit(control, () -> onMain(() -> {
                    callback("onStateVariableChangedCallback", name, service, variable.getLocalName(), variable.getTextContent());
                }));
            }
        } catch (IOException e) {
            System.out.println("UPnP: bad event body: " + e);
        }
    }

    // ---------------------------------------------------------------- local audio server

    @Implementation protected synchronized String[][] _startAudioServer(String musicDir, String cacheDir) {
        String ip = wifiAddress();
        if (ip == null) return null;
        try {
            if (audioServer == null) {
                audioServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName(ip), 0), 0);
                audioServer.setExecutor(Executors.newCachedThreadPool(daemon("platinum-audio")));
                audioServer.start();
                serveFolder("music", musicDir);
                serveFolder("cache", cacheDir);
            }
            return new String[][]{{"PortNumber", Integer.toString(audioServer.getAddress().getPort())}, {"IPAddress", ip}};
        } catch (IOException e) {
            System.out.println("UPnP: audio server failed: " + e);
            return null;
        }
    }

    /** Serves another folder under an alias such as "/music0/". */
    @Implementation protected synchronized boolean _addPathToAudioServer(String path, String alias) {
        if (audioServer == null || path == null || alias == null || !new File(path).isDirectory()) return false;
        alias = alias.replaceAll("^/+|/+$", "");
        try {
            audioServer.removeContext("/" + alias + "/");
        } catch (IllegalArgumentException notServedYet) {
            // a new alias
        }
        serveFolder(alias, path);
        return true;
    }

    private void serveFolder(String alias, final String dir) {
        final String prefix = "/" + alias + "/";
        audioServer.createContext(prefix, ex -> {
            File root = new File(dir).getCanonicalFile();
            File file = new File(root, URLDecoder.decode(ex.getRequestURI().getRawPath().substring(prefix.length()), "UTF-8")).getCanonicalFile();
            if (!file.isFile() || !file.getPath().startsWith(root.getPath())) {
                ex.sendResponseHeaders(404, -1);
            } else {
                String mime = Files.probeContentType(file.toPath());
                ex.getResponseHeaders().set("Content-Type", mime != null ? mime : "application/octet-stream");
                boolean head = "HEAD".equals(ex.getRequestMethod());
                ex.sendResponseHeaders(200, head ? -1 : file.length());
                if (!head) try (OutputStream out = ex.getResponseBody()) { Files.copy(file.toPath(), out); }
            }
            ex.close();
        });
    }

    /** The phone's Wi-Fi address from the Wi-Fi connection info, or null without one. */
    private static String wifiAddress() {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        int ip = wifi.getConnectionInfo().getIpAddress();
        return ip == 0 ? null : (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >>> 24);
    }

    // ---------------------------------------------------------------- helpers

    private void callback(String name, Object... args) {
        ClassParameter<?>[] params = new ClassParameter<?>[args.length];
        for (int i = 0; i < args.length; i++)
            params[i] = ClassParameter.from(args[i] instanceof String[] ? String[].class : String.class, args[i]);
        ReflectionHelpers.callInstanceMethod(real, name, params);
    }

    private static void onMain(Runnable r) { new Handler(Looper.getMainLooper()).post(r); }

    private Runnable guard(final Runnable r) {
        return () -> {
            try {
                r.run();
            } catch (RuntimeException | Error e) {
                crashed(e);
            }
        };
    }

    /** Work for a stopped control point is dropped. */
    private static void submit(ExecutorService executor, Runnable r) {
        try {
            executor.execute(r);
        } catch (java.util.concurrent.RejectedExecutionException stopped) {
            System.out.println("UPnP: stopped, request dropped");
        }
    }

    private static java.util.concurrent.ThreadFactory daemon(final String name) {
        return r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        };
    }

    private static String nz(String s) { return s == null ? "" : s; }
}

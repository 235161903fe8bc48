/* Stand-in for the network audio streamers the app controls (not available here): two UPnP devices served on 127.0.0.1:8050 (description, SOAP control, GENA events, an embedded media server for their USB folder) answering from per-device state; registered for DNS-SD with JmDNS on 127.0.0.1; answering SSDP searches on loopback. start() also starts the web lookup stand-in. */
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

public final class StandInStreamer {

    public static final int PORT = 8050;
    public static final String HOST = "127.0.0.1";
    /** A streamer with Internet radio, presets, queue, USB and the streaming catalogue. */
    public static final String LIVING_ROOM = "6b1f7e52-3c0d-4a8e-9f21-5d2c00000001";
    /** A receiver with two output zones. */
    public static final String KITCHEN = "6b1f7e52-3c0d-4a8e-9f21-5d2c00000002";
    static final File DATA = new File(System.getProperty("user.dir"), "stubs/host/stubs");
    static final File USB = new File(DATA, "usb");

    /** Service name, service type, evented variables, then the actions as "Name(inputs;outputs)". */
    private static final String[][] SERVICES = {
            {"RenderingControl", "urn:schemas-upnp-org:service:RenderingControl:1", "Volume,VolumeMax,Mute",
                    "GetVolume(InstanceID,Channel;CurrentVolume)", "SetVolume(InstanceID,Channel,DesiredVolume;)",
                    "GetMute(InstanceID,Channel;CurrentMute)", "SetMute(InstanceID,Channel,DesiredMute;)"},
            {"AVTransport", "urn:schemas-upnp-org:service:AVTransport:1", "AVTransportURI",
                    "GetPositionInfo(InstanceID;Track,TrackDuration,RelTime)", "GetCurrentTransportActions(InstanceID;Actions)",
                    "Seek(InstanceID,Unit,Target;)"},
            {"Control", "urn:stand-in:service:Control:1",
                    "PowerState,PowerStatesByZone,ZonesTiedTogether,AudioSourceNumber,AudioSourceList,VolumeControl,UseAlternateServicePack,TidalVisible",
                    "GetPowerState(;RetPowerStateValue)", "KeyPressed(Key,Duration;)",
                    "GetPowerStatesByZone(;RetPowerStatesByZone)", "SetPowerStateByZone(Zone,NewZonePowerStateValue;)",
                    "SetCurrentZone(Zone;)", "GetZonesTiedTogether(;Tied)", "GetAudioSourcesByZone(;RetAudioSourcesByZone)",
                    "SetAudioSourceByZone(NewAudioSourceValue,Zone;)", "GetAudioSource(;RetAudioSourceValue)",
                    "GetAudioSourceByNumber(;RetAudioSourceValue)", "GetAudioSourcesByNumber(;RetAudioSourceListValue)",
                    "GetAudioSourceName(InAudioSource;RetAudioSourceName)", "SetAudioSourceByNumber(NewAudioSourceValue;)",
                    "GetCurrentServicePack(;RetCurrentServicePackValue)", "GetDeviceCapabilities(;RetDeviceCapabilities)",
                    "GetTidalVisible(;RetTidalVisible)", "GetVolumeControl(;Enabled)",
                    "GetIsUpgradeAvailable(;RetIsUpgradeAvailable)", "DoUpgrade(;)", "SendCommand(Command,Data;)",
                    "IsRegisteredNavigatorName(NavigatorName;IsRegistered,RetNavigatorId)",
                    "RegisterNamedNavigator(NewNavigatorName;RetNavigatorId)"},
            {"Navigator", "urn:stand-in:service:Navigator:1", "PlaybackXML,NavigatorStatusXML",
                    "GetPlaybackDetails(NavigatorId;RetPlaybackXML)",
                    "Search(NameFilter,LocationIDFilter,GenreIDFilter,CodecFilter,MinBitrateFilter;ResultXML)",
                    "GetGenreList(;GenreXML)", "GetLocationList(;LocationXML)", "GetCodecList(;CodecList)",
                    "SetStationId(NewStationIdValue;)", "GetStationId(;RetStationIdValue,RetMenuIdValue)",
                    "GetNumberOfPresets(;RetNumberOfPresetsValue)", "GetPresetList(Start,End;RetPresetListXML)",
                    "PlayPreset(NewPresetNumberValue;)", "DeletePreset(PresetNumber;)",
                    "SaveCurrentStationAsPreset(PresetNumber,NavigatorId;)",
                    "SetPreset(NewPresetNumberValue,NewPresetStationIdValue,NewPresetMenuIdValue;)",
                    "QueueFolder(FolderID,ServerUDN,Action,NavigatorId,ExtraInfo;Result)",
                    "InsertPlaylistTrack(TrackData,InsertPosition;Result)", "GetPlaylistLength(;PlaylistLength)",
                    "GetMediaQueueIndex(;MediaQueueIndex)", "DeleteAll(;)", "SetCurrentPlaylistTrack(CurrentPlaylistTrackID;)",
                    "GetPlaylistTrackDetails(Start,Count;Result)"},
            {"ContentDirectory", "urn:schemas-upnp-org:service:ContentDirectory:1", "SystemUpdateID",
                    "Browse(ObjectID,BrowseFlag,Filter,StartingIndex,RequestedCount,SortCriteria;Result,NumberReturned,TotalMatches,UpdateID)",
                    "GetSortCapabilities(;SortCaps)", "GetSearchCapabilities(;SearchCaps)", "GetSystemUpdateID(;Id)"}};

    private static StandInStreamer running;

    final Map<String, Device> devices = new java.util.concurrent.ConcurrentSkipListMap<>();
    final Catalogue radio;
    private final HttpServer server;
    private final ExecutorService notifier = Executors.newSingleThreadExecutor(r -> daemon(r, "streamer-events"));
    private final ExecutorService player = Executors.newSingleThreadExecutor(r -> daemon(r, "streamer-player"));
    private final ExecutorService dnsSd = Executors.newSingleThreadExecutor(r -> daemon(r, "streamer-dnssd"));
    private JmDNS mdns;
    private boolean advertised;

    /** Starts the streamer, its events, the web lookup service and the DNS-SD registration (once). */
    public static synchronized StandInStreamer start() {
        if (running == null) {
            try {
                running = new StandInStreamer();
                StandInWebLookup.start(running);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return running;
    }

    public static Device device(String udn) { return start().devices.get(udn); }

    /** Puts both devices back in their first state (tests start from it); their subscriptions end, their DNS-SD records are up. */
    public static synchronized void reset() {
        start().addDevices();
        advertise(true);
    }

    /** Registers or withdraws the devices' DNS-SD records, and waits until that is done. */
    public static void advertise(boolean on) {
        try {
            start().dnsSd(on).get();
        } catch (InterruptedException | java.util.concurrent.ExecutionException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Queues the change on the DNS-SD thread, which first starts JmDNS on 127.0.0.1. */
    private synchronized java.util.concurrent.Future<?> dnsSd(final boolean on) {
        final boolean change = on != advertised;
        advertised = on;
        return dnsSd.submit(() -> {
            try {
                if (mdns == null) mdns = JmDNS.create(InetAddress.getByName(HOST), "stand-in-streamer");
                if (change && !on) mdns.unregisterAllServices();
                else if (change)
                    for (Device d : devices.values())
                        mdns.registerService(ServiceInfo.create("_stream-magic._tcp.local.", d.name, PORT, 0, 0, Collections.singletonMap("udn", d.udn)));
            } catch (IOException e) {
                System.out.println("Streamer: DNS-SD registration failed: " + e);
            }
        });
    }

    private synchronized void addDevices() {
        devices.put(LIVING_ROOM, new Device(LIVING_ROOM, "Living Room", "SN-10", "SI10-0001",
                "DIGITAL_VOLUME,POWER_IDLE,PLAY_FROM_HERE,TIDAL", 100, false));
        devices.put(KITCHEN, new Device(KITCHEN, "Kitchen", "SR-20", "SI20-0002",
                "DIGITAL_VOLUME,POWER_IDLE,TONE_CONTROL,OUTPUT_ZONES", 30, true));
    }

    private StandInStreamer() throws IOException {
        try (FileReader in = new FileReader(new File(DATA, "stations.json"))) {
            radio = new Gson().fromJson(in, Catalogue.class);
        }
        addDevices();
        server = bind(PORT);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newFixedThreadPool(4, r -> daemon(r, "streamer-http")));
        server.start();
        dnsSd(true);
        daemon(this::answerSearches, "streamer-ssdp").start();
    }

    /** Answers SSDP searches (M-SEARCH to 239.255.255.250:1900, joined on loopback only) with each online device's LOCATION. */
    private void answerSearches() {
        InetSocketAddress ssdp = new InetSocketAddress("239.255.255.250", 1900);
        try (MulticastSocket in = new MulticastSocket(ssdp); DatagramSocket out = new DatagramSocket(new InetSocketAddress(HOST, 0))) {
            in.joinGroup(ssdp, NetworkInterface.getByInetAddress(InetAddress.getByName(HOST)));
            Pattern searchTarget = Pattern.compile("(?im)^ST:\\s*(\\S+)");
            for (byte[] buffer = new byte[2048]; ; ) {
                DatagramPacket p = new DatagramPacket(buffer, buffer.length);
                in.receive(p);
                String request = new String(p.getData(), 0, p.getLength(), StandardCharsets.ISO_8859_1);
                Matcher st = searchTarget.matcher(request);
                // A search is answered only when it comes from a loopback address, and it is
                // answered at once: the MX header is ignored, though UPnP devices use it to spread
                // their replies over a random delay.
                if (!request.startsWith("M-SEARCH * ") || !st.find() || !p.getAddress().isLoopbackAddress()) continue;
                // ssdp:all gets one reply per online device, as upnp:rootdevice, unlike UPnP
                // devices, which answer it with one reply for each of their devices and services.
                String target = st.group(1).equals("ssdp:all") ? "upnp:rootdevice" : st.group(1);
                for (Device d : devices.values()) {
                    // A search for the embedded MediaServer device type or for any service type
                    // gets no reply here, though a UPnP device answers a search for any device or
                    // service type it holds.
                    if (!d.online || !Arrays.asList("upnp:rootdevice", "uuid:" + d.udn, "urn:schemas-upnp-org:device:MediaRenderer:1").contains(target)) continue;
                    byte[] reply = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nLOCATION: http://" + HOST + ":" + PORT + "/" + d.udn
                            + "/description.xml\r\nSERVER: Stand-in/1.0 UPnP/1.0\r\nST: " + target + "\r\nUSN: uuid:" + d.udn
                            + (target.startsWith("uuid:") ? "" : "::" + target) + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1);
                    out.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
                }
            }
        } catch (IOException e) {
            System.out.println("Streamer: SSDP answers stopped: " + e);
        }
    }

    /** An HTTP server on 127.0.0.1 and the given port; while another run holds the port, waits up to a minute for it. */
    static HttpServer bind(int port) throws IOException {
        for (long giveUp = System.currentTimeMillis() + 60_000; ; ) {
            try {
                return HttpServer.create(new InetSocketAddress(InetAddress.getByName(HOST), port), 0);
            } catch (java.net.BindException busy) {
                if (System.currentTimeMillis() > giveUp) throw busy;
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    throw busy;
                }
            }
        }
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        String[] path = ex.getRequestURI().getPath().split("/", 4);
        Device d = path.length > 2 ? devices.get(path[1]) : null;
        if (d != null && !d.online) d = null;
        Runnable after = null;
        try {
            if (d == null) {
                reply(ex, 404, null, "");
            } else if (path[2].equals("description.xml")) {
                reply(ex, 200, null, d.description());
            } else if (path[2].equals("media") && path.length > 3) {
                File f = new File(USB, URLDecoder.decode(path[3], "UTF-8")).getCanonicalFile();
                if (!f.isFile() || !f.getPath().startsWith(USB.getCanonicalPath())) reply(ex, 404, null, "");
                else {
                    ex.getResponseHeaders().set("Content-Type", "audio/wav");
                    ex.sendResponseHeaders(200, f.length());
                    try (OutputStream out = ex.getResponseBody()) { Files.copy(f.toPath(), out); }
                }
            } else {
                String[] service = service(path[2]);
                String what = path.length > 3 ? path[3] : "";
                if (service == null) reply(ex, 404, null, "");
                else if (what.equals("scpd.xml")) reply(ex, 200, null, scpd(service));
                else if (what.equals("control")) control(ex, d, service);
                else if (what.equals("event")) after = subscription(ex, d, service[0]);
                else reply(ex, 404, null, "");
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply(ex, 500, null, "");
        } finally {
            ex.close();
        }
        if (after != null) after.run();
    }

    private static void reply(HttpExchange ex, int code, Map<String, String> headers, String body) throws IOException {
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        if (headers != null) for (Map.Entry<String, String> h : headers.entrySet()) ex.getResponseHeaders().set(h.getKey(), h.getValue());
        if (data.length > 0) ex.getResponseHeaders().set("Content-Type", "text/xml; charset=\"utf-8\"");
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        if (data.length > 0) try (OutputStream out = ex.getResponseBody()) { out.write(data); }
    }

    private static String[] service(String name) {
        for (String[] s : SERVICES) if (s[0].equals(name)) return s;
        return null;
    }

    /** "Name(a,b;c)" to {name, inputs, outputs}. */
    private static String[][] action(String spec) {
        String name = spec.substring(0, spec.indexOf('(')), args = spec.substring(spec.indexOf('(') + 1, spec.length() - 1);
        String[] io = args.split(";", -1);
        return new String[][]{{name}, io[0].isEmpty() ? new String[0] : io[0].split(","), io[1].isEmpty() ? new String[0] : io[1].split(",")};
    }

    private static String scpd(String[] service) {
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\"?><scpd xmlns=\"urn:schemas-upnp-org:service-1-0\"><specVersion><major>1</major><minor>0</minor></specVersion><actionList>");
        for (int i = 3; i < service.length; i++) {
            String[][] a = action(service[i]);
            x.append("<action><name>").append(a[0][0]).append("</name><argumentList>");
            for (int dir = 1; dir <= 2; dir++)
                for (String arg : a[dir])
                    x.append("<argument><name>").append(arg).append("</name><direction>").append(dir == 1 ? "in" : "out")
                            .append("</direction><relatedStateVariable>A_ARG_TYPE_String</relatedStateVariable></argument>");
            x.append("</argumentList></action>");
        }
        // Every argument points at the one string variable A_ARG_TYPE_String, so the description
        // carries no types, ranges or allowed values, unlike a usual SCPD, which gives each
        // argument a typed state variable.
        x.append("</actionList><serviceStateTable><stateVariable sendEvents=\"no\"><name>A_ARG_TYPE_String</name><dataType>string</dataType></stateVariable>");
        for (String v : service[2].split(","))
            x.append("<stateVariable sendEvents=\"yes\"><name>").append(v).append("</name><dataType>string</dataType></stateVariable>");
        return x.append("</serviceStateTable></scpd>").toString();
    }

    private void control(HttpExchange ex, Device d, String[] service) throws IOException {
        Element call;
        try {
            call = Http.child(Http.child(Http.parse(Http.readAll(ex.getRequestBody())).getDocumentElement(), "Body"), null);
        } catch (IOException e) {
            call = null;
        }
        String[][] spec = null;
        // The action is picked from the local name of the body's first element alone; the
        // SOAPACTION header that UPnP control requests carry is not read, so a request whose
        // header names another action is still run.
        for (int i = 3; call != null && i < service.length; i++)
            if (service[i].startsWith(call.getLocalName() + "(")) spec = action(service[i]);
        String envelope = "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>";
        try {
            if (spec == null) throw new Fault(401, "Invalid Action");
            Map<String, String> in = new HashMap<>();
            for (String arg : spec[1]) {
                Element e = Http.child(call, arg);
                if (e == null) throw new Fault(402, "Invalid Args: " + arg + " missing");
                in.put(arg, e.getTextContent());
            }
            Map<String, String> out;
            synchronized (d) {
                out = d.act(spec[0][0], in);
            }
            StringBuilder x = new StringBuilder(envelope).append("<u:").append(spec[0][0]).append("Response xmlns:u=\"").append(service[1]).append("\">");
            // An output the action did not fill, such as both GetStationId values when the radio
            // is not playing, is left out of the response, while UPnP control responses list every
            // out argument of the action, in order.
            for (String arg : spec[2])
                if (out.get(arg) != null) x.append('<').append(arg).append('>').append(Http.escape(out.get(arg))).append("</").append(arg).append('>');
            reply(ex, 200, null, x.append("</u:").append(spec[0][0]).append("Response></s:Body></s:Envelope>").toString());
            d.publish();
        } catch (Fault f) {
            reply(ex, 500, null, envelope + "<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>"
                    + "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>" + f.code + "</errorCode><errorDescription>"
                    + Http.escape(f.getMessage()) + "</errorDescription></UPnPError></detail></s:Fault></s:Body></s:Envelope>");
        }
    }

    static final class Fault extends Exception {
        final int code;

        Fault(int code, String description) {
            super(description);
            this.code = code;
        }
    }

    /** GENA SUBSCRIBE (new or renewal) and UNSUBSCRIBE; a new subscriber gets every variable once the reply is sent. */
    private Runnable subscription(HttpExchange ex, final Device d, String service) throws IOException {
        String sid = ex.getRequestHeaders().getFirst("SID"), callback = ex.getRequestHeaders().getFirst("CALLBACK");
        if (ex.getRequestMethod().equals("UNSUBSCRIBE")) {
            reply(ex, sid != null && d.subs.remove(sid) != null ? 200 : 412, null, "");
            return null;
        }
        if (!ex.getRequestMethod().equals("SUBSCRIBE")) {
            reply(ex, 405, null, "");
            return null;
        }
        final Subscription sub;
        if (sid != null) {
            // A renewal succeeds while its SID is still in subs, even after expires has passed,
            // because an expired subscription is dropped only when notify runs for it; GENA
            // answers the renewal of an expired subscription with 412.
            sub = d.subs.get(sid);
            if (sub == null) {
                reply(ex, 412, null, "");
                return null;
            }
        } else if (callback == null || !callback.startsWith("<") || !"upnp:event".equals(ex.getRequestHeaders().getFirst("NT"))) {
            reply(ex, 412, null, "");
            return null;
        } else {
            sub = new Subscription("uuid:" + UUID.randomUUID(), callback.substring(1, callback.indexOf('>')), service);
            d.subs.put(sub.sid, sub);
        }
        // The TIMEOUT the subscriber asks for is not read: new and renewed subscriptions alike run
        // for 1800 seconds.
        sub.expires = System.currentTimeMillis() + 1800_000L;
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("SID", sub.sid);
        headers.put("TIMEOUT", "Second-1800");
        reply(ex, 200, headers, "");
        return sid != null ? null : () -> notifier.execute(() -> d.notify(sub));
    }

    static final class Subscription {
        final String sid, callback, service;
        final Map<String, String> sent = new HashMap<>();
        long expires;
        int seq;

        Subscription(String sid, String callback, String service) {
            this.sid = sid;
            this.callback = callback;
            this.service = service;
        }
    }

    // ---------------------------------------------------------------- data

    static final class Catalogue {
        List<Named> genres, locations;
        List<Station> stations;

        Station station(int id) {
            for (Station s : stations) if (s.id == id) return s;
            return null;
        }

        String name(List<Named> list, int id) {
            for (Named n : list) if (n.id == id) return n.name;
            return "";
        }
    }

    static final class Named {
        int id;
        String name;
    }

    public static final class Station {
        public int id, genre, location, bitrate;
        public String name, codec;
    }

    /** One queue entry; id is its object id on the server or in the catalogue that listed it. */
    public static final class Track {
        public String id = "", title = "", artist = "", album = "", art = "", url = "", codec = "PCM";
        public int seconds, sampleRate = 44100, bitDepth = 16, bitRate = 1411, sourceType = 4;
    }

    /** A USB file (Artist/Album/NN Title.wav) as a queue entry, its format read from the WAV header. */
    Track usbTrack(Device d, File f) {
        Track t = new Track();
        t.id = usbId(f);
        String name = f.getName().replaceFirst("\\.wav$", "");
        t.title = name.replaceFirst("^\\d+ ", "");
        t.album = f.getParentFile().getName();
        t.artist = f.getParentFile().getParentFile().getName();
        t.url = "http://" + HOST + ":" + PORT + "/" + d.udn + "/media/" + encodePath(usbId(f).substring(2));
        try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
            byte[] h = new byte[44];
            raf.readFully(h);
            t.sampleRate = le(h, 24, 4);
            int byteRate = le(h, 28, 4);
            t.bitDepth = le(h, 34, 2);
            t.bitRate = byteRate * 8 / 1000;
            t.seconds = Math.max(1, le(h, 40, 4) / byteRate);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return t;
    }

    private static int le(byte[] b, int at, int n) {
        int v = 0;
        for (int i = n - 1; i >= 0; i--) v = v << 8 | (b[at + i] & 0xff);
        return v;
    }

    static String usbId(File f) {
        String rel = USB.toURI().relativize(f.toURI()).getPath();
        rel = rel.endsWith("/") ? rel.substring(0, rel.length() - 1) : rel;
        return rel.isEmpty() ? "0" : "0/" + rel;
    }

    static File usbFile(String id) {
        if (id == null || !(id.equals("0") || id.startsWith("0/"))) return null;
        File f = new File(USB, id.substring(1));
        return f.exists() && !id.contains("..") ? f : null;
    }

    static File[] usbChildren(File dir) {
        File[] list = dir.listFiles();
        if (list == null) return new File[0];
        Arrays.sort(list);
        return list;
    }

    private static String encodePath(String path) {
        StringBuilder b = new StringBuilder();
        for (String part : path.split("/")) {
            if (b.length() > 0) b.append('/');
            try {
                b.append(URLEncoder.encode(part, "UTF-8").replace("+", "%20"));
            } catch (java.io.UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return b.toString();
    }

    static String hms(int s) { return String.format("%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60); }

    // ---------------------------------------------------------------- a device

    public final class Device {
        public final String udn, serverUdn, name, model, serial;
        public String capabilities;
        public final int volumeMax;
        public final boolean zoned;
        final Map<String, Subscription> subs = new ConcurrentHashMap<>();
        final List<Integer> sources = Arrays.asList(0, 2, 5, 6, 10, 14, 15, 24);
        final String[] sourceNames = new String[40];

        /** An offline device answers nothing (404) and is left out of the web lookup. */
        public volatile boolean online = true;
        public String power = "ON";
        public String servicePack = "v007-a-590";
        public boolean upgradeAvailable = true;
        /** Per zone (zone 2 only on a zoned device): source, power, volume, mute. */
        public final int[] zoneSource = {0, 15}, volume = {30, 10};
        public final boolean[] zonePower = {true, false}, mute = new boolean[2];
        public int currentZone;
        public boolean tied;
        public final Map<String, String> navigators = new LinkedHashMap<>();
        /** The last message for each navigator id, as a last-message element. */
        final Map<String, String> lastMessages = new HashMap<>();
        private int messageId;
        public final Station[] presets = new Station[20];
        /** The station the radio source plays. */
        public Station station;
        public final List<Track> queue = new ArrayList<>();
        public int queueIndex = -1;
        /** PLAYING, Paused or Stopped. */
        public String transport;
        private int position;
        private long playingSince;
        /** Every URL the device fetched to play a queue entry, with the bytes it got. */
        public final List<String> fetched = new CopyOnWriteArrayList<>();
        /** The name of every action the device has answered, in order. */
        public final List<String> calls = new CopyOnWriteArrayList<>();
        /** Control-bus commands passed on (SendCommand data). */
        public final List<String> busCommands = new CopyOnWriteArrayList<>();
        public int systemUpdateId = 1;
        /** The most entries one Browse answers, as media servers cap their pages. */
        public int browseLimit = 50;

        Device(String udn, String name, String model, String serial, String capabilities, int volumeMax, boolean zoned) {
            this.udn = udn;
            this.serverUdn = udn.substring(0, udn.length() - 12) + "1" + udn.substring(udn.length() - 11);
            this.name = name;
            this.model = model;
            this.serial = serial;
            this.capabilities = capabilities;
            this.volumeMax = volumeMax;
            this.zoned = zoned;
            String[][] names = {{"0", "Internet Radio"}, {"2", "USB Audio"}, {"5", "Digital 1"}, {"6", "Digital 2"},
                    {"10", "Media Player"}, {"14", "Bluetooth"}, {"15", "Analogue 1"}, {"24", "Spotify"}};
            for (String[] n : names) sourceNames[Integer.parseInt(n[0])] = n[1];
            for (int i = 0; i < 3; i++) presets[i] = radio.stations.get(i * 3);
            station = presets[0];
            transport = "PLAYING";
            playingSince = System.currentTimeMillis();
        }

        public int source() { return zoneSource[currentZone]; }

        /** How many event subscriptions are live. */
        public int subscriptions() { return subs.size(); }

        String description() {
            StringBuilder x = new StringBuilder("<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><specVersion><major>1</major><minor>0</minor></specVersion>");
            deviceXml(x, "MediaRenderer", name, udn, "RenderingControl", "AVTransport", "Control", "Navigator");
            x.append("<deviceList>");
            deviceXml(x, "MediaServer", name + " Media", serverUdn, "ContentDirectory");
            return x.append("</device></deviceList></device></root>").toString();
        }

        private void deviceXml(StringBuilder x, String type, String friendlyName, String id, String... services) {
            x.append("<device><deviceType>urn:schemas-upnp-org:device:").append(type).append(":1</deviceType><friendlyName>")
                    .append(Http.escape(friendlyName)).append("</friendlyName><manufacturer>Stand-in</manufacturer><modelName>")
                    .append(model).append("</modelName><modelNumber>").append(model).append("</modelNumber><serialNumber>")
                    .append(serial).append("</serialNumber><UDN>uuid:").append(id).append("</UDN><serviceList>");
            for (String s : services)
                x.append("<service><serviceType>").append(service(s)[1]).append("</serviceType><serviceId>urn:upnp-org:serviceId:")
                        .append(s).append("</serviceId><SCPDURL>/").append(udn).append('/').append(s).append("/scpd.xml</SCPDURL><controlURL>/")
                        .append(udn).append('/').append(s).append("/control</controlURL><eventSubURL>/").append(udn).append('/')
                        .append(s).append("/event</eventSubURL></service>");
            x.append("</serviceList>"); // the device element is closed by the caller, after any embedded devices
        }

        // ------------------------------------------------------------ actions

        Map<String, String> act(String action, Map<String, String> in) throws Fault {
            calls.add(action);
            Map<String, String> out = new HashMap<>();
            // InstanceID is read as a zone number here, so on a zoned device InstanceID 1
            // addresses zone 2, and on a device without zones any InstanceID but 0 gives fault
            // 402; the standard AVTransport and RenderingControl services treat it as a virtual
            // instance, with 0 for the one instance a device has by default.
            int zone = in.containsKey("Zone") ? zone(in.get("Zone")) : in.containsKey("InstanceID") ? zone(in.get("InstanceID")) : currentZone;
            switch (action) {
                case "GetPowerState": out.put("RetPowerStateValue", power); break;
                case "KeyPressed": key(in.get("Key")); break;
                case "GetPowerStatesByZone": out.put("RetPowerStatesByZone", zoneList(zonePower[0] ? 1 : 0, zonePower[1] ? 1 : 0)); break;
                case "SetPowerStateByZone": zonePower[zone] = Boolean.parseBoolean(in.get("NewZonePowerStateValue")); break;
                case "SetCurrentZone": currentZone = zone; break;
                case "GetZonesTiedTogether": out.put("Tied", tied ? "1" : "0"); break;
                case "GetAudioSourcesByZone": out.put("RetAudioSourcesByZone", zoneList(zoneSource[0], zoneSource[1])); break;
                case "SetAudioSourceByZone": setSource(zone, number(in.get("NewAudioSourceValue"))); break;
                case "GetAudioSource":
                case "GetAudioSourceByNumber": out.put("RetAudioSourceValue", Integer.toString(source())); break;
                case "GetAudioSourcesByNumber": out.put("RetAudioSourceListValue", join(sources)); break;
                case "GetAudioSourceName":
                    int src = number(in.get("InAudioSource"));
                    if (!sources.contains(src)) throw new Fault(402, "No such source");
                    out.put("RetAudioSourceName", sourceNames[src]);
                    break;
                case "SetAudioSourceByNumber": setSource(currentZone, number(in.get("NewAudioSourceValue"))); break;
                case "GetCurrentServicePack": out.put("RetCurrentServicePackValue", servicePack); break;
                case "GetDeviceCapabilities": out.put("RetDeviceCapabilities", capabilities); break;
                case "GetTidalVisible": out.put("RetTidalVisible", capabilities.contains("TIDAL") ? "1" : "0"); break;
                case "GetVolumeControl": out.put("Enabled", capabilities.contains("DIGITAL_VOLUME") ? "1" : "0"); break;
                case "GetIsUpgradeAvailable": out.put("RetIsUpgradeAvailable", upgradeAvailable ? "1" : "0"); break;
                case "DoUpgrade":
                    if (!upgradeAvailable) throw new Fault(501, "No upgrade available");
                    upgradeAvailable = false;
                    servicePack = servicePack.substring(0, 7) + (Integer.parseInt(servicePack.substring(7, 10)) + 1);
                    break;
                case "SendCommand": busCommands.add(in.get("Command") + ":" + in.get("Data")); break;
                case "IsRegisteredNavigatorName":
                    String id = navigators.get(in.get("NavigatorName"));
                    out.put("IsRegistered", id == null ? "0" : "1");
                    out.put("RetNavigatorId", id == null ? "" : id);
                    break;
                case "RegisterNamedNavigator":
                    String nav = in.get("NewNavigatorName");
                    if (nav.isEmpty()) throw new Fault(402, "Empty navigator name");
                    if (!navigators.containsKey(nav)) navigators.put(nav, Integer.toString(navigators.size() + 1));
                    out.put("RetNavigatorId", navigators.get(nav));
                    break;
                case "GetPlaybackDetails": out.put("RetPlaybackXML", playbackXml()); break;
                case "Search": out.put("ResultXML", search(in)); break;
                case "GetGenreList": out.put("GenreXML", namedXml("genre", radio.genres)); break;
                case "GetLocationList": out.put("LocationXML", namedXml("location", radio.locations)); break;
                case "GetCodecList":
                    LinkedHashSet<String> codecs = new LinkedHashSet<>();
                    for (Station s : radio.stations) codecs.add(s.codec);
                    out.put("CodecList", String.join(",", codecs));
                    break;
                case "SetStationId": playStation(station(in.get("NewStationIdValue"))); break;
                case "GetStationId":
                    // No station is current unless the radio source is selected: both values are then left out.
                    if (source() == 0 && station != null) {
                        out.put("RetStationIdValue", Integer.toString(station.id));
                        out.put("RetMenuIdValue", Integer.toString(station.genre));
                    }
                    break;
                case "GetNumberOfPresets": out.put("RetNumberOfPresetsValue", Integer.toString(presets.length)); break;
                case "GetPresetList": out.put("RetPresetListXML", presetXml(preset(in.get("Start")), preset(in.get("End")))); break;
                case "PlayPreset":
                    Station p = presets[preset(in.get("NewPresetNumberValue")) - 1];
                    if (p == null) throw new Fault(402, "Preset is empty");
                    playStation(p);
                    break;
                case "DeletePreset": presets[preset(in.get("PresetNumber")) - 1] = null; break;
                case "SaveCurrentStationAsPreset":
                    if (source() != 0 || station == null) throw new Fault(501, "No station is playing");
                    presets[preset(in.get("PresetNumber")) - 1] = station;
                    break;
                case "SetPreset": presets[preset(in.get("NewPresetNumberValue")) - 1] = station(in.get("NewPresetStationIdValue")); break;
                case "QueueFolder":
                    String result;
                    try {
                        result = queueFolder(in);
                    } catch (Fault f) {
                        result = f.getMessage();
                    }
                    out.put("Result", result);
                    lastMessages.put(in.get("NavigatorId"), "<last-message id=\"" + ++messageId + "\">" + Http.escape(result) + "</last-message>");
                    break;
                case "InsertPlaylistTrack":
                    List<Track> tracks = didlTracks(in.get("TrackData"), null);
                    if (tracks.isEmpty()) throw new Fault(402, "No track in TrackData");
                    int at = Math.max(0, Math.min(queue.size(), number(in.get("InsertPosition"))));
                    queue.addAll(at, tracks);
                    if (queueIndex >= at) queueIndex += tracks.size();
                    out.put("Result", "<reciva><playlist count=\"" + tracks.size() + "\" total=\"" + queue.size() + "\"/></reciva>");
                    break;
                case "GetPlaylistLength": out.put("PlaylistLength", Integer.toString(queue.size())); break;
                case "GetMediaQueueIndex": out.put("MediaQueueIndex", Integer.toString(queueIndex)); break;
                case "DeleteAll":
                    queue.clear();
                    queueIndex = -1;
                    if (source() == 10) transport = "Stopped";
                    break;
                case "SetCurrentPlaylistTrack": playQueue(number(in.get("CurrentPlaylistTrackID"))); break;
                case "GetPlaylistTrackDetails": out.put("Result", playlistXml(number(in.get("Start")), number(in.get("Count")))); break;
                // The Channel argument must be present but is never read: volume and mute are kept
                // per zone, not per channel as RenderingControl defines them.
                case "GetVolume": out.put("CurrentVolume", Integer.toString(volume[zone])); break;
                case "SetVolume": volume[zone] = Math.max(0, Math.min(volumeMax, number(in.get("DesiredVolume")))); break;
                case "GetMute": out.put("CurrentMute", mute[zone] ? "1" : "0"); break;
                case "SetMute": mute[zone] = in.get("DesiredMute").equals("1") || in.get("DesiredMute").equalsIgnoreCase("true"); break;
                // Only Track, TrackDuration and RelTime are answered; the standard GetPositionInfo
                // also returns TrackMetaData, TrackURI, AbsTime, RelCount and AbsCount.
                case "GetPositionInfo":
                    Track t = current();
                    out.put("Track", Integer.toString(t == null ? 0 : queueIndex + 1));
                    out.put("TrackDuration", hms(t == null ? 0 : t.seconds));
                    out.put("RelTime", hms(position()));
                    break;
                case "GetCurrentTransportActions":
                    out.put("Actions", current() != null ? "Play,Pause,Stop,Next,Previous,Seek" : source() == 0 ? "Play,Stop" : "");
                    break;
                case "Seek":
                    Track playing = current();
                    if (playing == null) throw new Fault(701, "Transition not available");
                    // Unit is not checked and Target is always read as H:MM:SS, so a TRACK_NR
                    // seek, which AVTransport defines with a plain number such as "3", splits into
                    // one part and fails with 711.
                    String[] hms = in.get("Target").split(":");
                    if (hms.length != 3) throw new Fault(711, "Illegal seek target");
                    position = Math.min(playing.seconds, number(hms[0]) * 3600 + number(hms[1]) * 60 + (int) Double.parseDouble(hms[2]));
                    playingSince = System.currentTimeMillis();
                    break;
                case "Browse": browse(in, out); break;
                case "GetSortCapabilities": out.put("SortCaps", "dc:title"); break;
                case "GetSearchCapabilities": out.put("SearchCaps", ""); break;
                case "GetSystemUpdateID": out.put("Id", Integer.toString(systemUpdateId)); break;
                default: throw new Fault(401, "Invalid Action");
            }
            return out;
        }

        private int number(String s) throws Fault {
            try {
                return Integer.parseInt(s.trim());
            } catch (NumberFormatException | NullPointerException e) {
                throw new Fault(402, "Invalid Args: " + s);
            }
        }

        private int zone(String s) throws Fault {
            int z = number(s);
            if (z < 0 || z > (zoned ? 1 : 0)) throw new Fault(402, "No such zone: " + s);
            return z;
        }

        private int preset(String s) throws Fault {
            int n = number(s);
            if (n < 1 || n > presets.length) throw new Fault(402, "No such preset: " + s);
            return n;
        }

        private Station station(String id) throws Fault {
            Station s = radio.station(number(id));
            if (s == null) throw new Fault(402, "No such station: " + id);
            return s;
        }

        private String zoneList(int main, int zone2) { return zoned ? main + "," + zone2 : Integer.toString(main); }

        private void setSource(int zone, int source) throws Fault {
            if (!sources.contains(source)) throw new Fault(402, "No such source: " + source);
            zoneSource[zone] = source;
            if (tied) zoneSource[1 - zone] = source;
        }

        private void key(String key) throws Fault {
            if ("POWER".equals(key)) {
                power = power.equals("ON") ? "IDLE" : "ON";
                if (power.equals("IDLE")) pause("Stopped");
                return;
            }
            if (power.equals("IDLE")) throw new Fault(501, "The device is in standby");
            switch (String.valueOf(key)) {
                case "PLAY_PAUSE":
                    if (transport.equals("PLAYING")) pause("Paused");
                    else if (current() != null || (source() == 0 && station != null)) resume();
                    break;
                case "STOP": pause("Stopped"); position = 0; break;
                case "SKIP_NEXT": if (source() == 10 && queueIndex + 1 < queue.size()) playQueue(queueIndex + 1); break;
                case "SKIP_PREVIOUS": if (source() == 10 && queueIndex >= 0) playQueue(Math.max(0, queueIndex - (position() > 3 ? 0 : 1))); break;
                default: throw new Fault(402, "Unknown key: " + key);
            }
        }

        private void pause(String state) {
            position = position();
            transport = state;
        }

        private void resume() {
            playingSince = System.currentTimeMillis();
            transport = "PLAYING";
        }

        private void playStation(Station s) throws Fault {
            setSource(currentZone, 0);
            station = s;
            position = 0;
            resume();
        }

        /** Plays queue entry i: the media player fetches the entry's URL. */
        private void playQueue(int i) throws Fault {
            if (i < 0 || i >= queue.size()) throw new Fault(402, "No such queue entry: " + i);
            setSource(currentZone, 10);
            queueIndex = i;
            position = 0;
            resume();
            final String url = queue.get(i).url;
            if (url.startsWith("http://"))
                player.execute(() -> {
                    try {
                        fetched.add(url + " " + Http.exchange("GET", url, null, null, null).length);
                    } catch (IOException e) {
                        System.out.println("Streamer: could not fetch " + url + ": " + e);
                    }
                });
        }

        Track current() { return source() == 10 && queueIndex >= 0 && queueIndex < queue.size() ? queue.get(queueIndex) : null; }

        int position() {
            Track t = current();
            int p = position + (transport.equals("PLAYING") ? (int) ((System.currentTimeMillis() - playingSince) / 1000) : 0);
            return t == null ? (source() == 0 ? p : 0) : Math.min(p, t.seconds);
        }

        String playbackXml() {
            StringBuilder x = new StringBuilder("<playback-details><state>").append(power.equals("IDLE") ? "IDLE" : transport).append("</state>");
            Track t = current();
            if (source() == 0 && station != null) {
                x.append("<stream id=\"0\"><station id=\"").append(station.id).append("\" custommenuid=\"").append(station.genre)
                        .append("\"/><title>").append(Http.escape(station.name)).append("</title><genre>")
                        .append(Http.escape(radio.name(radio.genres, station.genre))).append("</genre><url>http://")
                        .append(HOST).append(":").append(PORT).append("/radio/").append(station.id).append("</url>")
                        .append(format(station.codec, 44100, station.bitrate, 16)).append("</stream><source-type>1</source-type>");
            } else if (t != null) {
                x.append("<stream id=\"").append(queueIndex).append("\"><title>").append(Http.escape(t.title)).append("</title><artist>")
                        .append(Http.escape(t.artist)).append("</artist><album>").append(Http.escape(t.album)).append("</album><album-art-url>")
                        .append(Http.escape(t.art)).append("</album-art-url><url>").append(Http.escape(t.url)).append("</url><duration>")
                        .append(t.seconds).append("</duration>").append(format(t.codec, t.sampleRate, t.bitRate, t.bitDepth))
                        .append("</stream><source-type>").append(t.sourceType).append("</source-type>");
            }
            return x.append("<source-name>").append(Http.escape(sourceNames[source()])).append("</source-name></playback-details>").toString();
        }

        /** bitRate in kbit/s; the format element carries it in bit/s. */
        private String format(String codec, int sampleRate, int bitRate, int bitDepth) {
            return "<format codec=\"" + codec + "\" sample-rate=\"" + sampleRate + "\" bit-rate=\"" + bitRate * 1000 + "\" bit-depth=\"" + bitDepth + "\" vbr=\"0\"/>";
        }

        private String search(Map<String, String> in) throws Fault {
            String nameFilter = in.get("NameFilter").toLowerCase();
            int location = number(in.get("LocationIDFilter")), genre = number(in.get("GenreIDFilter"));
            String codec = in.get("CodecFilter");
            String rate = in.get("MinBitrateFilter").replaceAll("[^0-9].*$", "");
            int minBitrate = rate.isEmpty() ? 0 : number(rate);
            StringBuilder items = new StringBuilder();
            int count = 0;
            for (Station s : radio.stations) {
                if (!s.name.toLowerCase().contains(nameFilter) || (location != -1 && s.location != location)
                        || (genre != -1 && s.genre != genre) || (!codec.equals("-1") && !codec.equalsIgnoreCase(s.codec))
                        || s.bitrate < minBitrate) continue;
                count++;
                items.append("<station id=\"").append(s.id).append("\" menuid=\"").append(s.genre).append("\">").append(Http.escape(s.name)).append("</station>");
            }
            return "<stations count=\"" + count + "\">" + items + "</stations>";
        }

        private String namedXml(String tag, List<Named> list) {
            StringBuilder x = new StringBuilder("<").append(tag).append("s>");
            for (Named n : list) x.append('<').append(tag).append(" id=\"").append(n.id).append("\">").append(Http.escape(n.name)).append("</").append(tag).append('>');
            return x.append("</").append(tag).append("s>").toString();
        }

        private String presetXml(int start, int end) {
            StringBuilder x = new StringBuilder("<presets>");
            for (int i = start; i <= end; i++) {
                Station s = presets[i - 1];
                if (s == null) continue; // an empty slot is left out
                boolean playing = s == station && source() == 0;
                x.append("<preset id=\"").append(i).append("\" isPlaying=\"").append(playing).append("\"><title>")
                        .append(Http.escape(s.name)).append("</title><description>")
                        .append(Http.escape(radio.name(radio.genres, s.genre))).append("</description></preset>");
            }
            return x.append("</presets>").toString();
        }

        private String playlistXml(int start, int count) {
            StringBuilder x = new StringBuilder("<reciva><playlist start=\"").append(start).append("\" count=\"");
            int end = Math.min(queue.size(), start + Math.max(0, count));
            x.append(Math.max(0, end - start)).append("\" total=\"").append(queue.size()).append("\">");
            for (int i = Math.max(0, start); i < end; i++) {
                Track t = queue.get(i);
                x.append("<playlist-entry id=\"").append(i).append("\"><title>").append(Http.escape(t.title)).append("</title><artist>")
                        .append(Http.escape(t.artist)).append("</artist><album>").append(Http.escape(t.album)).append("</album><album-art-url>")
                        .append(Http.escape(t.art)).append("</album-art-url><duration>").append(t.seconds).append("</duration></playlist-entry>");
            }
            return x.append("</playlist></reciva>").toString();
        }

        // ------------------------------------------------------------ queue and media server

        /** Queues a DIDL-Lite container or item of the stand-in media server the call names, a catalogue item, or another server's item with its URL. */
        private String queueFolder(Map<String, String> in) throws Fault {
            String server = in.get("ServerUDN");
            Matcher fromId = Pattern.compile("(?m)^play-from-id:(.*)$").matcher(in.get("ExtraInfo"));
            List<Track> tracks = server.startsWith("tidal:") ? catalogueTracks(server, in.get("FolderID")) : didlTracks(in.get("FolderID"), mediaServer(server));
            if (tracks.isEmpty()) return "Nothing to queue in this folder";
            int from = 0;
            if (fromId.find())
                for (int i = 0; i < tracks.size(); i++)
                    if (tracks.get(i).id.equals(fromId.group(1))) from = i;
            switch (in.get("Action")) {
                case "APPEND": queue.addAll(tracks); if (queueIndex < 0) playQueue(queue.size() - tracks.size()); break;
                case "PLAY_NEXT": queue.addAll(queueIndex + 1, tracks); break;
                case "PLAY_NOW": queue.addAll(queueIndex + 1, tracks); playQueue(queueIndex + 1); break;
                case "REPLACE": case "PLAY_FROM_HERE":
                    queue.clear();
                    queue.addAll(tracks);
                    playQueue(from);
                    break;
                default: return "Unknown queue action " + in.get("Action");
            }
            return "OK";
        }

        /** The online stand-in device whose media server (or renderer) has the UDN; null for any other server. */
        private Device mediaServer(String server) {
            for (Device d : devices.values())
                if (d.online && (server.equals(d.udn) || server.equals(d.serverUdn))) return d;
            return null;
        }

        /** A catalogue track, or an album's or playlist's tracks as the catalogue service lists them (page by page). */
        private List<Track> catalogueTracks(String kind, String json) throws Fault {
            JsonObject o;
            try {
                o = JsonParser.parseString(json).getAsJsonObject();
            } catch (RuntimeException e) {
                throw new Fault(402, "Invalid FolderID");
            }
            if (!kind.equals("tidal:album") && !kind.equals("tidal:playlist")) return Collections.singletonList(catalogueTrack(o));
            String path = kind.equals("tidal:album") ? "/albums/" + str(o, "id", "") : "/playlists/" + encodePath(str(o, "uuid", ""));
            List<Track> tracks = new ArrayList<>();
            try {
                String url = CatalogueStandIn.start() + path + "/tracks?limit=50&offset=";
                for (int total = 1; tracks.size() < total; ) {
                    JsonObject page = JsonParser.parseString(new String(Http.exchange("GET", url + tracks.size(),
                            Collections.singletonMap("X-Tidal-Token", "stand-in-streamer"), null, null), StandardCharsets.UTF_8)).getAsJsonObject();
                    total = page.get("totalNumberOfItems").getAsInt();
                    if (page.getAsJsonArray("items").size() == 0) break;
                    for (JsonElement track : page.getAsJsonArray("items")) tracks.add(catalogueTrack(track.getAsJsonObject()));
                }
            } catch (IOException | RuntimeException e) {
                throw new Fault(714, "The catalogue did not list the tracks: " + e);
            }
            return tracks;
        }

        private Track catalogueTrack(JsonObject o) {
            Track t = new Track();
            t.id = str(o, "id", "");
            t.title = str(o, "title", str(o, "name", ""));
            JsonElement artist = o.has("artist") ? o.get("artist") : o.has("artists") && o.get("artists").getAsJsonArray().size() > 0 ? o.get("artists").getAsJsonArray().get(0) : null;
            t.artist = artist != null && artist.isJsonObject() ? str(artist.getAsJsonObject(), "name", "") : "";
            t.album = o.has("album") && o.get("album").isJsonObject() ? str(o.get("album").getAsJsonObject(), "title", "") : "";
            t.seconds = o.has("duration") && o.get("duration").isJsonPrimitive() ? o.get("duration").getAsInt() : 0;
            t.codec = "FLAC";
            t.sourceType = 7;
            return t;
        }

        private String str(JsonObject o, String key, String fallback) {
            return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : fallback;
        }

        /** Tracks from DIDL-Lite: items with their res URL; containers only from the owner's USB folder (none without an owner). */
        private List<Track> didlTracks(String didl, Device owner) throws Fault {
            List<Track> tracks = new ArrayList<>();
            Element root;
            try {
                root = Http.parse(didl.getBytes(StandardCharsets.UTF_8)).getDocumentElement();
            } catch (IOException | NullPointerException e) {
                throw new Fault(402, "Invalid folder");
            }
            for (Element e : Http.children(root, null)) {
                File f = owner == null ? null : usbFile(e.getAttribute("id"));
                if (f != null) {
                    addUsb(tracks, f, owner);
                } else if (e.getLocalName().equals("item") && !Http.text(e, "res").isEmpty()) {
                    Track t = new Track();
                    t.id = e.getAttribute("id");
                    t.title = Http.text(e, "title");
                    t.artist = Http.text(e, "artist");
                    t.album = Http.text(e, "album");
                    t.art = Http.text(e, "albumArtURI");
                    t.url = Http.text(e, "res");
                    String duration = Http.child(e, "res").getAttribute("duration");
                    if (duration.matches("\\d+:\\d+:\\d+.*")) {
                        String[] p = duration.split(":");
                        t.seconds = Integer.parseInt(p[0]) * 3600 + Integer.parseInt(p[1]) * 60 + (int) Double.parseDouble(p[2]);
                    }
                    String protocol = Http.child(e, "res").getAttribute("protocolInfo");
                    t.codec = protocol.contains("mpeg") ? "MP3" : protocol.contains("flac") ? "FLAC" : protocol.contains("wav") ? "PCM" : "AAC";
                    t.sourceType = owner == null && t.url.contains(":" + PORT + "/") ? 4 : 3;
                    tracks.add(t);
                } else if (e.getLocalName().equals("container")) {
                    throw new Fault(701, "No such object");
                }
            }
            return tracks;
        }

        private void addUsb(List<Track> tracks, File f, Device owner) {
            if (f.isDirectory()) for (File c : usbChildren(f)) addUsb(tracks, c, owner);
            else if (f.getName().endsWith(".wav")) tracks.add(usbTrack(owner, f));
        }

        private void browse(Map<String, String> in, Map<String, String> out) throws Fault {
            File f = usbFile(in.get("ObjectID"));
            if (f == null) throw new Fault(701, "No such object");
            // Filter and SortCriteria are not read: entries come in pathname order with every
            // property. GetSortCapabilities still names dc:title, and a ContentDirectory sorts by
            // such a property when asked.
            List<File> entries = in.get("BrowseFlag").equals("BrowseMetadata") ? Collections.singletonList(f) : Arrays.asList(usbChildren(f));
            int start = Math.max(0, number(in.get("StartingIndex"))), count = number(in.get("RequestedCount"));
            int end = Math.min(entries.size(), start + (count <= 0 ? browseLimit : Math.min(count, browseLimit)));
            StringBuilder x = new StringBuilder("<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" "
                    + "xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">");
            for (int i = start; i < end; i++) x.append(didl(entries.get(i)));
            out.put("Result", x.append("</DIDL-Lite>").toString());
            out.put("NumberReturned", Integer.toString(Math.max(0, end - start)));
            out.put("TotalMatches", Integer.toString(entries.size()));
            out.put("UpdateID", Integer.toString(systemUpdateId));
        }

        private String didl(File f) {
            String id = usbId(f), parent = id.equals("0") ? "-1" : usbId(f.getParentFile());
            if (f.isDirectory()) {
                int depth = id.split("/").length - 1;
                String cls = depth == 1 ? "object.container.person.musicArtist" : depth == 2 ? "object.container.album.musicAlbum" : "object.container";
                return "<container id=\"" + Http.escape(id) + "\" parentID=\"" + Http.escape(parent) + "\" restricted=\"1\" searchable=\"0\" childCount=\""
                        + usbChildren(f).length + "\"><dc:title>" + Http.escape(depth == 0 ? name + " USB" : f.getName()) + "</dc:title>"
                        + (depth == 2 ? "<upnp:artist>" + Http.escape(f.getParentFile().getName()) + "</upnp:artist>" : "")
                        + "<upnp:class>" + cls + "</upnp:class></container>";
            }
            Track t = usbTrack(this, f);
            return "<item id=\"" + Http.escape(id) + "\" parentID=\"" + Http.escape(parent) + "\" restricted=\"1\"><dc:title>" + Http.escape(t.title)
                    + "</dc:title><upnp:artist>" + Http.escape(t.artist) + "</upnp:artist><upnp:album>" + Http.escape(t.album)
                    + "</upnp:album><upnp:originalTrackNumber>" + Integer.parseInt(f.getName().replaceFirst("^(\\d+).*$", "$1").replaceFirst("^\\D.*$", "0"))
                    + "</upnp:originalTrackNumber><upnp:class>object.item.audioItem.musicTrack</upnp:class><res protocolInfo=\"http-get:*:audio/wav:*\" duration=\""
                    + hms(t.seconds).substring(1) + ".000\">" + Http.escape(t.url) + "</res></item>";
        }

        // ------------------------------------------------------------ events

        Map<String, String> evented(String service) {
            Map<String, String> v = new LinkedHashMap<>();
            switch (service) {
                // Volume, VolumeMax, Mute and, below, AVTransportURI are evented as variables of
                // their own; the standard RenderingControl:1 and AVTransport:1 services event none
                // of their variables directly but report changes through LastChange.
                case "RenderingControl":
                    v.put("Volume", Integer.toString(volume[currentZone]));
                    v.put("VolumeMax", Integer.toString(volumeMax));
                    v.put("Mute", mute[currentZone] ? "1" : "0");
                    break;
                case "AVTransport": v.put("AVTransportURI", current() != null ? current().url : ""); break;
                case "Control":
                    v.put("PowerState", power);
                    v.put("PowerStatesByZone", zoneList(zonePower[0] ? 1 : 0, zonePower[1] ? 1 : 0));
                    v.put("ZonesTiedTogether", tied ? "1" : "0");
                    v.put("AudioSourceNumber", Integer.toString(source()));
                    v.put("AudioSourceList", join(sources));
                    v.put("VolumeControl", capabilities.contains("DIGITAL_VOLUME") ? "1" : "0");
                    v.put("UseAlternateServicePack", "0");
                    v.put("TidalVisible", capabilities.contains("TIDAL") ? "1" : "0");
                    break;
                case "Navigator":
                    v.put("PlaybackXML", playbackXml());
                    StringBuilder x = new StringBuilder("<navigators>");
                    for (String id : navigators.values())
                        x.append("<navigator id=\"").append(id).append("\">").append(lastMessages.containsKey(id) ? lastMessages.get(id) : "").append("</navigator>");
                    v.put("NavigatorStatusXML", x.append("</navigators>").toString());
                    break;
                default: v.put("SystemUpdateID", Integer.toString(systemUpdateId));
            }
            return v;
        }

        /** Tells every subscriber about the variables that changed since it was last told. */
        public void publish() {
            for (final Subscription s : subs.values()) notifier.execute(() -> notify(s));
        }

        void notify(Subscription sub) {
            Map<String, String> changed = new LinkedHashMap<>();
            synchronized (this) {
                for (Map.Entry<String, String> e : evented(sub.service).entrySet())
                    if (!e.getValue().equals(sub.sent.get(e.getKey()))) changed.put(e.getKey(), e.getValue());
            }
            if (changed.isEmpty() || !subs.containsKey(sub.sid)) return;
            // Expiry is checked only here, after a change has been found, so an expired
            // subscription with nothing new to send stays in subs and is still counted by
            // subscriptions().
            if (System.currentTimeMillis() > sub.expires) {
                subs.remove(sub.sid);
                return;
            }
            StringBuilder body = new StringBuilder("<?xml version=\"1.0\"?><e:propertyset xmlns:e=\"urn:schemas-upnp-org:event-1-0\">");
            for (Map.Entry<String, String> e : changed.entrySet())
                body.append("<e:property><").append(e.getKey()).append('>').append(Http.escape(e.getValue())).append("</").append(e.getKey()).append("></e:property>");
            Map<String, String> headers = new LinkedHashMap<>();
            headers.put("Content-Type", "text/xml; charset=\"utf-8\"");
            headers.put("NT", "upnp:event");
            headers.put("NTS", "upnp:propchange");
            headers.put("SID", sub.sid);
            headers.put("SEQ", Integer.toString(sub.seq++));
            try {
                Http.exchange("NOTIFY", sub.callback, headers, body.append("</e:propertyset>").toString(), null);
                sub.sent.putAll(changed);
            } catch (IOException e) {
                subs.remove(sub.sid);
            }
        }
    }

    private static String join(List<Integer> list) {
        StringBuilder b = new StringBuilder();
        for (Integer i : list) b.append(b.length() == 0 ? "" : ",").append(i);
        return b.toString();
    }
}

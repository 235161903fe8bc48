/* Stand-in for the DNS-SD discovery library (not served by any registry): browses a service type with JmDNS bound to the phone's Wi-Fi address and emits the services found and lost. */
package taldavo;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action0;
import rx.subscriptions.Subscriptions;
import taldavo.model.BonjourEvent;
import taldavo.model.BonjourService;

public final class TaldaVo {

    private TaldaVo() {}

    /**
     * Browses for services of the given type (e.g. "_http._tcp") on the Wi-Fi network. Each
     * service is reported ADDED once it is resolved with its TXT records, and REMOVED when it goes.
     * Unsubscribing stops the browse.
     */
    public static Observable<BonjourEvent> newDiscovery(Context context, String type) {
        final Context appContext = context.getApplicationContext();
        final String fullType = type.endsWith(".local.") ? type : type + ".local.";
        return Observable.create(new Observable.OnSubscribe<BonjourEvent>() {
            @Override
            public void call(final Subscriber<? super BonjourEvent> subscriber) {
                final JmDNS jmdns;
                try {
                    jmdns = JmDNS.create(wifiAddress(appContext), "phone");
                } catch (IOException e) {
                    subscriber.onError(e);
                    return;
                }
                final Set<String> found = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
                final ServiceListener listener = new ServiceListener() {
                    @Override
                    public void serviceAdded(ServiceEvent event) {
                        jmdns.requestServiceInfo(event.getType(), event.getName());
                    }

                    @Override
                    public void serviceRemoved(ServiceEvent event) {
                        if (found.remove(event.getName()) && !subscriber.isUnsubscribed())
                            subscriber.onNext(new BonjourEvent(BonjourEvent.Type.REMOVED, toService(event.getInfo(), event)));
                    }

                    @Override
                    public void serviceResolved(ServiceEvent event) {
                        ServiceInfo info = event.getInfo();
                        // Resolution arrives in parts; a service counts once its address and TXT records are known.
                        if (info.getInet4Addresses().length == 0 || !info.getPropertyNames().hasMoreElements())
                            return;
                        if (found.add(event.getName()) && !subscriber.isUnsubscribed())
                            subscriber.onNext(new BonjourEvent(BonjourEvent.Type.ADDED, toService(info, event)));
                    }
                };
                jmdns.addServiceListener(fullType, listener);
                subscriber.add(Subscriptions.create(new Action0() {
                    @Override
                    public void call() {
                        jmdns.removeServiceListener(fullType, listener);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    jmdns.close();
                                } catch (IOException ignored) {
                                }
                            }
                        }).start();
                    }
                }));
            }
        });
    }

    private static BonjourService toService(ServiceInfo info, ServiceEvent event) {
        Map<String, String> txt = new HashMap<>();
        String host = "";
        int port = 0;
        if (info != null) {
            for (Enumeration<String> names = info.getPropertyNames(); names.hasMoreElements(); ) {
                String key = names.nextElement();
                txt.put(key, info.getPropertyString(key));
            }
            if (info.getInet4Addresses().length > 0)
                host = info.getInet4Addresses()[0].getHostAddress();
            port = info.getPort();
        }
        return new BonjourService(event.getName(), event.getType(), host, port, txt);
    }

    /** The phone's Wi-Fi address, from the Wi-Fi connection info (stored little-endian). */
    private static InetAddress wifiAddress(Context context) throws IOException {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        int ip = wifi.getConnectionInfo().getIpAddress();
        if (ip == 0)
            throw new IOException("No Wi-Fi address");
        return InetAddress.getByAddress(new byte[]{(byte) ip, (byte) (ip >> 8), (byte) (ip >> 16), (byte) (ip >> 24)});
    }
}

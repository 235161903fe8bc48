/* Stand-in for the DNS-SD discovery library's service record (not served by any registry): name, type, host address, port and TXT records. */
package taldavo.model;

import java.util.Map;

public class BonjourService {

    private final String name;
    private final String type;
    private final String host;
    private final int port;
    private final Map<String, String> txtRecords;

    public BonjourService(String name, String type, String host, int port, Map<String, String> txtRecords) {
        this.name = name;
        this.type = type;
        this.host = host;
        this.port = port;
        this.txtRecords = txtRecords;
    }

    /** The host's address as text, e.g. "192.168.1.20". */
    public String getHost() { return host; }

    public Map<String, String> getTxtRecords() { return txtRecords; }

    public String getTxtRecord(String key) { return txtRecords.get(key); }

    public String getTxtRecord(String key, String defaultValue) {
        String value = txtRecords.get(key);
        return value != null ? value : defaultValue;
    }

    @Override
    public String toString() {
        return name + "." + type + " " + host + ":" + port;
    }
}

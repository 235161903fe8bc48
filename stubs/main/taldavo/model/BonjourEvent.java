/* Stand-in for the DNS-SD discovery library's event (not served by any registry): a service found or lost. */
package taldavo.model;

public class BonjourEvent {

    public enum Type { ADDED, REMOVED }

    private final Type type;
    private final BonjourService service;

    public BonjourEvent(Type type, BonjourService service) {
        this.type = type;
        this.service = service;
    }

    public Type getType() { return type; }

    public BonjourService getService() { return service; }
}

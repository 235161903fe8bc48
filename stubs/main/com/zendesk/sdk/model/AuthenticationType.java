/* Stand-in for the support SDK (not served by any registry): only the members that com/zendesk/sdk/storage calls. */
package com.zendesk.sdk.model;

public enum AuthenticationType {
    JWT("jwt"), ANONYMOUS("anonymous");
    private final String type;
    AuthenticationType(String type) { this.type = type; }
    public String getAuthenticationType() { return type; }
    public static AuthenticationType getAuthType(String type) {
        for (AuthenticationType t : values()) if (t.type.equals(type)) return t;
        return null;
    }
}

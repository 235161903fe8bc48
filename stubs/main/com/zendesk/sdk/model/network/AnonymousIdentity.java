/* Stand-in for the support SDK (not served by any registry): only the members that com/zendesk/sdk/storage calls. */
package com.zendesk.sdk.model.network;

public class AnonymousIdentity implements Identity {
    private String email, name, externalId, sdkGuid;
    public String getEmail() { return email; }
    public String getName() { return name; }
    public String getExternalId() { return externalId; }
    public String getSdkGuid() { return sdkGuid; }

    public static class Builder {
        private final AnonymousIdentity identity = new AnonymousIdentity();
        public Builder withExternalIdentifier(String externalId) { identity.externalId = externalId; return this; }
        public AnonymousIdentity build() { return identity; }
    }
}

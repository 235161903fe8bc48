/* Stand-in for the support SDK (not served by any registry): only the members that com/zendesk/sdk/storage calls. */
package com.zendesk.sdk.network.impl;

import com.google.gson.Gson;

public enum ZendeskGsonProvider {
    INSTANCE;
    private final Gson gson = new Gson();
    public Gson getZendeskGson() { return gson; }
}

/*
 * Persists the SDK user's identity, its type tag, an access token and a device UUID as strings in
 * one private SharedPreferences file, turning objects into JSON with the shared Gson instance.
 * storeIdentity writes the identity JSON and its type tag together, and getIdentity reads the tag
 * back to choose JwtIdentity or AnonymousIdentity when parsing. The access token is stored under
 * its own key and read back to build a bearer header value. Each method checks for missing storage
 * first, so with a null context writes do nothing and reads return null, except getUUID, which
 * then returns a new random UUID on every call.
 */
package com.zendesk.sdk.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.zendesk.logger.Logger;
import com.zendesk.sdk.model.AuthenticationType;
import com.zendesk.sdk.model.network.AccessToken;
import com.zendesk.sdk.model.network.AnonymousIdentity;
import com.zendesk.sdk.model.network.Identity;
import com.zendesk.sdk.model.network.JwtIdentity;
import com.zendesk.sdk.network.impl.ZendeskGsonProvider;
import com.zendesk.util.StringUtils;

import java.util.Locale;
import java.util.UUID;

/**
 * <p>This class wraps the storage of the mobile sdk's identity.</p>
 * <p>An identity can either be an Anonymous or Jwt identity.</p>
 *
 * <p>For Anonymous identities the following parameters are stored:</p>
 *
 * <ul>
 * <li>An 'identity' json representation of the {@link com.zendesk.sdk.model.network.AnonymousIdentity}</li>
 * <li>An 'identity type' of anonymous, for use when loading the 'identity' string</li>
 * </ul>
 *
 * <p>For Jwt Identities the following parameters are stored:</p>
 * <ul>
 *     <li>An 'identity' json representation of the {@link com.zendesk.sdk.model.network.JwtIdentity}</li>
 *     <li>An 'identity type' of jwt, for use when loading the 'identity' string</li>
 *     <li>An 'access token' json representation of the {@link com.zendesk.sdk.model.network.AccessToken}</li>
 * </ul>
 */
public class IdentityStorage {

    private static final String LOG_TAG = IdentityStorage.class.getSimpleName();

    private static final String PREFS_NAME = "zendesk-token";


    /**
     * storeIdentity writes an anonymous identity's SDK GUID under this key, so getUUID later
     * returns that GUID instead of generating one.
     */
    private static final String UUID_KEY         = "uuid";
    private static final String IDENTITY_KEY     = "zendesk-identity";
    /**
     * The identity JSON alone does not say which class it came from, so this tag is what lets
     * getIdentity pick the class to parse into.
     */
    private static final String IDENTITY_TYPE_KEY = "zendesk-identity-type";

    private static final String TOKEN_KEY = "stored_token";

    private final Gson mGson;
    private final SharedPreferences mStorage;


    /**
     * Initialize the IdentityStorage. If the context is null, nothing will be stored.
     */
    IdentityStorage(Context appContext) {
        // A null context leaves mStorage null, and every later method tests for that before
        // touching preferences.
        mStorage = appContext == null
                ? null
                : appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (mStorage == null) {
            Logger.w(LOG_TAG, "Storage was not initialised, user token will not be stored.");
        }
        mGson = ZendeskGsonProvider.INSTANCE.getZendeskGson();
    }


    /**
     * Anonymises the currently stored identity, if it is anonymous.
     *
     * @return the identity that was stored before anonymisation, or null if there is none
     */
    @Nullable
    public Identity anonymiseIdentity() {

        if (mStorage == null) {
            Logger.e(LOG_TAG, "Cannot anonymise identity as the storage is null");
            return null;
        }

        // Reads the identity back from preferences, so the type tag decides whether the anonymous
        // branch below can apply.
        Identity storedIdentity = getIdentity();

        if (storedIdentity == null) {
            Logger.w(LOG_TAG, "Cannot anonymise a null identity.");
        } else if (storedIdentity instanceof AnonymousIdentity) {
            AnonymousIdentity anonymousIdentity = (AnonymousIdentity) storedIdentity;
            // Only rewrites when there is something to strip; an anonymous identity with no email
            // and no name is left as stored.
            if (StringUtils.hasLength(anonymousIdentity.getEmail())
                    || StringUtils.hasLength(anonymousIdentity.getName())) {

                // The replacement carries over only the external identifier, so the stored email
                // and name are dropped by overwriting the identity key.
                AnonymousIdentity anonymisedIdentity = new AnonymousIdentity.Builder()
                        .withExternalIdentifier(anonymousIdentity.getExternalId())
                        .build();
                storeIdentity(anonymisedIdentity);
            }
        } else {
            Logger.d(LOG_TAG, "Identity is not anonymous, no anonymisation is required");
        }

        // Returns the identity as it was before rewriting, so the caller still sees the email and
        // name that were removed from storage.
        return storedIdentity;
    }

    public void deleteUserData() {
        if (mStorage != null) {
            // clear() removes every key in this file, including the access token and the UUID, so
            // the next getUUID call generates a new UUID.
            mStorage.edit()
                    .clear()
                    .apply();
        }
    }

    @Nullable
    public Identity getIdentity() {
        if (mStorage != null) {
            Identity identity                  = null;
            String storedIdentity               = mStorage.getString(IdentityStorage.IDENTITY_KEY, null);
            String storedAuthenticationType     = mStorage.getString(IdentityStorage.IDENTITY_TYPE_KEY, null);

            // Both the JSON and the type tag must be non-empty; if either is missing or empty the
            // method returns null.
            if (StringUtils.hasLength(storedIdentity) && StringUtils.hasLength(storedAuthenticationType)) {
                // A tag matching neither JWT nor ANONYMOUS falls through to the error branch and
                // yields null.
                AuthenticationType authenticationType = AuthenticationType.getAuthType(storedAuthenticationType);
                if (AuthenticationType.JWT == authenticationType) {
                    Logger.d(LOG_TAG, "Loading Jwt identity");
                    identity = mGson.fromJson(storedIdentity, JwtIdentity.class);
                } else  if (AuthenticationType.ANONYMOUS == authenticationType) {
                    Logger.d(LOG_TAG, "Loading Anonymous identity");
                    identity = mGson.fromJson(storedIdentity, AnonymousIdentity.class);
                } else {
                    Logger.e(LOG_TAG, "Unknown identity type, identity will be null");
                }
            }
            return identity;
        }
        return null;
    }

    public void storeIdentity(Identity identity) {
        if (mStorage != null) {
            if (identity != null) {
                String serializedIdentity = null;
                String authenticationType = null;
                String identityUuid       = null;

                if (identity instanceof AnonymousIdentity) {
                    Logger.d(LOG_TAG, "Storing anonymous identity");
                    serializedIdentity = mGson.toJson(identity, AnonymousIdentity.class);
                    authenticationType = AuthenticationType.ANONYMOUS.getAuthenticationType();
                    // Only anonymous identities supply a UUID; storing a JWT identity leaves any
                    // existing UUID key unchanged.
                    identityUuid       = ((AnonymousIdentity) identity).getSdkGuid();
                } else if (identity instanceof JwtIdentity) {
                    Logger.d(LOG_TAG, "Storing jwt identity");
                    serializedIdentity = mGson.toJson(identity, JwtIdentity.class);
                    authenticationType = AuthenticationType.JWT.getAuthenticationType();
                } else {
                    Logger.e(LOG_TAG, "Unknown authentication type, identity will not be stored");
                }

                // An identity of any other subclass leaves serializedIdentity null, so nothing is
                // written.
                if (StringUtils.hasLength(serializedIdentity) && authenticationType!=null) {
                    SharedPreferences.Editor editor = mStorage.edit();
                    // The identity and its type tag go into one editor so a single apply() writes
                    // them together and they stay consistent.
                    editor.putString(IdentityStorage.IDENTITY_KEY, serializedIdentity)
                            .putString(IdentityStorage.IDENTITY_TYPE_KEY, authenticationType);
                    if (StringUtils.hasLength(identityUuid)) {
                        editor.putString(IdentityStorage.UUID_KEY, identityUuid);
                    }
                    editor.apply();
                }
            } else {
                Logger.e(LOG_TAG, "identity is null, will not store the identity");
            }

        } else {
            Logger.e(LOG_TAG,"Storage is not initialised, will not store the identity");
        }
    }

    public AccessToken getStoredAccessToken() {
        AccessToken accessToken = null;
        if (mStorage != null) {
            String token = mStorage.getString(TOKEN_KEY, null);
            // A missing or empty token string gives a null AccessToken instead of a parse attempt.
            if (StringUtils.hasLength(token)) {
                accessToken = mGson.fromJson(token, AccessToken.class);
            }
        }
        return accessToken;
    }

    @Nullable
    public String getStoredAccessTokenAsBearerToken() {
        AccessToken token = getStoredAccessToken();
        if (token == null) {
            Logger.w(
                LOG_TAG,
                "There is no stored access token, have you initialised an identity and requested an access token?");
        }
        // Locale.US keeps the formatting independent of the device locale; for example a token
        // value of abc gives "Bearer abc".
        return token == null ? null : String.format(Locale.US, BEARER_FORMAT, token.getAccessToken());
    }

    private final String BEARER_FORMAT = "Bearer %s";

    public String getUUID() {
        final String uuidString;
        // A new UUID is generated only when the key is absent, so one stored earlier by
        // storeIdentity or by this method is reused.
        if (mStorage != null && mStorage.contains(UUID_KEY)) {
            Logger.d(LOG_TAG, "Fetching UUID from preferences store");
            uuidString = mStorage.getString(UUID_KEY, "");
        } else {
            Logger.d(LOG_TAG, "Generating new UUID");
            uuidString = UUID.randomUUID().toString();

            if (mStorage != null) {
                Logger.d(LOG_TAG, "Storing new UUID in preference store");
                // Persisting the new UUID makes later calls return the same value; without storage
                // each call returns a different UUID.
                mStorage.edit().putString(UUID_KEY, uuidString).apply();
            }
        }
        return uuidString;
    }

    public void storeAccessToken(AccessToken accessToken) {
        // A null token is ignored rather than clearing the stored one, so an earlier token stays
        // until deleteUserData runs.
        if (mStorage != null && accessToken != null) {
            String serialisedToken = mGson.toJson(accessToken);
            mStorage.edit().putString(TOKEN_KEY, serialisedToken).apply();
        }
    }

}

/*
 * Keeps one process-wide network request queue and one image loader, and provides static factories
 * that build form-encoded string and JSON requests wired to a ResponseListener. getInstance stores
 * the caller's Context in a static field before it touches the lazy holder. As a result, the
 * single instance is built only after a Context exists, which matters because its constructor
 * creates the queue and the queue needs that Context. Requests from the factories are queued with
 * addToRequestQueue and can be dropped by tag with cancelRequest. In both factories, a failure is
 * turned into a TidalException, which is filled from the server's error body when one arrives.
 */
package com.miretro.cambridgeconnect.tidal.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.util.LruCache;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.miretro.cambridgeconnect.tidal.Logger;
import com.miretro.cambridgeconnect.tidal.exception.TidalErrorEnum;
import com.miretro.cambridgeconnect.tidal.exception.TidalException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONObject;

/**
 * This class will contain the Methods for handling network requests.
 * This will also contain different types of request handler for various types of request response.
 */
class RequestHandler {

    /**
     * Overwritten by every getInstance call. The URL rewriter reads it on each request, so its
     * preferences come from the most recent Context passed in, while the queue itself is created
     * with the Context given at the first call.
     */
    @SuppressLint("StaticFieldLeak")
    private static Context mContext;
    /**
     * requestQueue ensures the handle of network request
     */
    private RequestQueue mRequestQueue;
    /**
     * imageLoader load the image from url and keep it in caching
     */
    private ImageLoader mImageLoader;

    /**
     * Runs once, from the holder's static initializer; mRequestQueue is still null at this point,
     * so getRequestQueue builds the queue.
     */
    private RequestHandler() {
        this.mRequestQueue = getRequestQueue();
        this.mImageLoader = new ImageLoader(mRequestQueue, new ImageLoader.ImageCache() {
            // With no sizeOf override, LruCache counts entries rather than bytes, so at most 20
            // bitmaps stay cached by URL, and the least recently used one is evicted first.
            private final LruCache<String, Bitmap> cache = new LruCache<>(20);
            @Override
            public Bitmap getBitmap(String url) {
                return cache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                cache.put(url, bitmap);
            }
        });
    }

    /**
     * This method will return singleton instance of RequestHandler
     */
    public static RequestHandler getInstance(Context context) {
        // Must be assigned before the holder class is first touched, because building the instance
        // reads mContext.
        mContext = context;
        return RequestHandlerHolder.LAZY_INSTANCE;
    }

    /**
     * Builds, but does not queue, a request whose form body comes from requestParams and whose
     * headers are headerParams. The text reply is converted by responseParser before it reaches
     * the listener. Only the maps' key sets are logged, so parameter values do not appear in the
     * log.
     */
    static StringRequest createStringRequest(int requestType, final ResponseParser responseParser, String url, final Map<String, String> requestParams, final Map<String, String> headerParams, final ResponseListener responseListener) {
        Logger.d("createStringRequest() called with: requestType = [" + requestType + "], url = [" + url + "], requestParams = [" + (requestParams != null ? requestParams.keySet() : null) + "], headerParams = [" + (headerParams != null ? headerParams.keySet() : null) + "], responseListener = [" + responseListener + "]");
        Response.Listener successListener =
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Logger.d("onResponse() called with: response = [" + response + "]");
                        // The parser runs only when a listener is present, so responseParser may
                        // be null only when responseListener is also null.
                        if (responseListener != null)
                            responseListener.OnResponse(responseParser.parse(response));
                    }
                };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                TidalException tidalException = new TidalException();
                // When the server replied with a body, that body is parsed as the error model and
                // the HTTP status code is passed to setErrorEnum, so the exception carries both.
                if(error.networkResponse != null && error.networkResponse.data != null) {
                    try {
                        String statusCode = String.valueOf(error.networkResponse.statusCode);
                        String body = new String(error.networkResponse.data, "UTF-8");
                        Logger.d("onErrorResponse() called with: body = [" + body + "] and code =["+statusCode+"]");
                        ResponseParser<com.miretro.cambridgeconnect.tidal.models.Error> responseParser = new ResponseParser<>(com.miretro.cambridgeconnect.tidal.models.Error.class);
                        tidalException.setError(responseParser.parse(body));
                        tidalException.setErrorEnum(error.networkResponse.statusCode);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                else if(error instanceof NoConnectionError || error instanceof TimeoutError) {
                    tidalException.setErrorEnum(TidalErrorEnum.TIDAL_NETWORK_NOT_AVAILABLE);
                }
                if (responseListener != null) {
                    Logger.d("onErrorResponse() called and returned...");
                    responseListener.OnErrorResponse(tidalException);
                }
            }
        };

        return new StringRequest(requestType, url,
                successListener, errorListener) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return requestParams;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return headerParams;
            }

            // StringRequest's default body encodes getParams, so this content type describes that
            // form body; getParamsEncoding is Volley's parameter charset, UTF-8 by default.
            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=" + getParamsEncoding();
            }
        };
    }

    /**
     * Same wiring as createStringRequest, except that the reply is parsed by Volley into a
     * JSONObject and passed to the listener as is.
     */
    static JsonObjectRequest createJsonObjectRequest(int requestType, String url, final Map<String, String> requestParams, final Map<String, String> headerParams, final ResponseListener responseListener) {
        Logger.d("createJsonObjectRequest() called with: requestType = [" + requestType + "], url = [" + url + "], requestParams = [" + (requestParams != null ? requestParams.keySet() : null) + "], headerParams = [" + (headerParams != null ? headerParams.keySet() : null) + "], responseListener = [" + responseListener + "]");
        Response.Listener successListener =
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Logger.d("onResponse() called with: response = [" + response + "]");
                        if (responseListener != null)
                            responseListener.OnResponse(response);
                    }
                };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                TidalException tidalException = new TidalException();
                if (error.networkResponse != null && error.networkResponse.data != null) {
                    try {
                        String statusCode = String.valueOf(error.networkResponse.statusCode);
                        String body = new String(error.networkResponse.data, "UTF-8");
                        Logger.d("onErrorResponse() called with: body = [" + body + "] and code =["+statusCode+"]");
                        ResponseParser<com.miretro.cambridgeconnect.tidal.models.Error> responseParser = new ResponseParser<>(com.miretro.cambridgeconnect.tidal.models.Error.class);
                        tidalException.setError(responseParser.parse(body));
                        tidalException.setErrorEnum(error.networkResponse.statusCode);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                if (responseListener != null) {
                    responseListener.OnErrorResponse(tidalException);
                }
            }
        };

        return new JsonObjectRequest(requestType, url,
                null, successListener, errorListener) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return requestParams;
            }

            @Override
            public byte[] getBody() {
                return encodeFormParams(requestParams, getParamsEncoding());
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return headerParams;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=" + getParamsEncoding();
            }
        };
    }

    /**
     * Joins entries as key=value pairs separated by '&', URL-encoding both sides, in the map's
     * iteration order; e.g. {q="a b", n="1"} gives "q=a+b&n=1". Returns null for a null or empty
     * map, and an unknown charset surfaces as an unchecked exception.
     */
    private static byte[] encodeFormParams(Map<String, String> params, String encoding) {
        if (params == null || params.isEmpty()) return null;
        StringBuilder encoded = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (encoded.length() > 0) encoded.append('&');
                encoded.append(URLEncoder.encode(entry.getKey(), encoding)).append('=').append(URLEncoder.encode(entry.getValue(), encoding));
            }
            return encoded.toString().getBytes(encoding);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Encoding not supported: " + encoding, e);
        }
    }

    /**
     * This method will return requestQueue if it is not created then it will create new one and will return it.
     */
    RequestQueue getRequestQueue() {
        // Created lazily and only once; every later call returns the same queue.
        if (mRequestQueue == null) {
            // The setting tidal_api_base_url, when present, replaces the API's base address.
            mRequestQueue = Volley.newRequestQueue(mContext, new HurlStack(new HurlStack.UrlRewriter() {
                @Override
                public String rewriteUrl(String url) {
                    // The preference is read on every request, so changing it affects later
                    // requests without rebuilding the queue.
                    String base = PreferenceManager.getDefaultSharedPreferences(mContext).getString("tidal_api_base_url", null);
                    // 24 is the length of the API base prefix in TidalAPIEndpoints, so only that
                    // prefix is swapped: the base plus "/logout" becomes the setting's value
                    // followed by "/logout". URLs that do not start with the prefix, such as image
                    // addresses, pass through unchanged.
                    return base != null && url.startsWith("https://api.tidal.com/v1") ? base + url.substring(24) : url;
                }
            }));
        }
        return mRequestQueue;
    }

    /**
     * Shares the queue and the 20-entry bitmap cache set up in the constructor.
     */
    ImageLoader getImageLoader() {
        return mImageLoader;
    }

    <T> void addToRequestQueue(Request<T> req) {
        getRequestQueue().add(req);
    }

    /**
     * Cancels only queued or running requests that carry this tag; requests without a tag are not
     * affected.
     */
    void cancelRequest(String tag) {
        getRequestQueue().cancelAll(tag);
    }

    /**
     * Initialization-on-demand holder: class initialization runs once, on first access, and that
     * first access happens inside getInstance after mContext is set.
     */
    private static class RequestHandlerHolder{
        @SuppressLint("StaticFieldLeak")
        private static final RequestHandler LAZY_INSTANCE = new RequestHandler();
    }

}

/*
 * Wraps a request with a body and headers so that subclasses only have to supply parsing and an
 * onParsed handler. Each constructor fixes the method, URL and body, and installs an error
 * listener that passes failures to the caller's NetworkCallback as a BaseNetworkError.
 * storeHeaders can be called after construction to supply headers and move one entry out of them
 * into the body content type. getHeaders and getBodyContentType then report those values. Parsed
 * results travel through deliverResponse to onParsed.
 */
package com.selnofen.core.network;

import com.selnofen.core.async.ICallback;
import com.selnofen.core.volley.AuthFailureError;
import com.selnofen.core.volley.Request;
import com.selnofen.core.volley.Response;
import com.selnofen.core.volley.VolleyError;

import java.util.Collections;
import java.util.Map;

/**
 * Base Network Request for handling headers and base error
 * @param <T> the return type of the request.
 */
abstract class
BaseNetworkRequest<T> extends Request<T> {
    /**
     * Offsets read by decodeString(), which uses entries 4 through 14 to build its twelve bytes.
     */
    private static final byte[] keyTable =
            {47, 43, -12, -50, -57, -12, -19, 2, -22, -19, 58, -52, -50,
             -4, -2};
    private String contentType;

    /**
     * Static counters shared by every instance and advanced modulo 128 in storeHeaders; no value
     * this class returns depends on them.
     */
    private static int rotationA = 0;
    private static int rotationB = 1;
    private final byte[] body;
    private Map<String, String> headers;
    private ICallback<Exception> errorCallback;

    BaseNetworkRequest(String url, byte[] body,
            final NetworkCallback<T> callback) {
        // This constructor always issues a POST; the listener checks for a null callback, so a
        // request can be built without one.
        super(Method.POST, url, new Response.ErrorListener() {
            @Override public void onErrorResponse(final VolleyError error) {
                if (callback != null) {
                    callback.onError(new BaseNetworkError(error));
                }
            }
        });

        // The array is kept by reference and returned unchanged by getBody().
        this.body = body;
    }

    BaseNetworkRequest(int method, final String url,
            final String body, final NetworkCallback<T> callback) {
        super(method, url, new Response.ErrorListener() {
            @Override public void onErrorResponse(final VolleyError error) {
                if (callback != null) {
                    callback.onError(new BaseNetworkError(error));
                }
            }
        });


        if (body != null) {
            // getBytes() with no argument encodes with the platform default charset; a null body
            // stays null, so getBody() returns null.
            this.body = body.getBytes();
        } else {
            this.body = null;
        }
    }

    protected final void setErrorCallback(
            ICallback<Exception> errorCallback) {
        this.errorCallback = errorCallback;
    }

    /**
     * Headers set through storeHeaders take priority; without them the superclass headers are
     * used, and an AuthFailureError yields an empty map instead of being thrown.
     */
    @Override public Map<String, String> getHeaders() {
        if (headers != null) {
            return headers;
        } else {
            try {
                return super.getHeaders();

            }
            catch (AuthFailureError error) {
                return Collections.emptyMap();
            }
        }
    }

    /**
     * Stores the headers; a content type header, if present, is taken out
     * of them and used as the body content type.
     */
    protected final void storeHeaders(Map<String, String> headers) {
        // The map is kept by reference, so removing the entry below also removes it from the
        // caller's map.
        this.headers = headers;
        // Null headers skip all of the work below and leave contentType unchanged.
        switch (!((this.headers) != null) ? '*' : 17) {
            case 17:
                int i =
                        rotationA + 47;
                rotationB = i
                        % 128;
                // The parity of i only picks which of two equivalent branches runs: both copy the
                // value under the decoded key into contentType and remove that key, and both do
                // nothing when the key is absent.
                if (!(i
                        % 2 == 0)) {
                    if (this.headers.containsKey(decodeString().intern())) {
                        int i2 =
                                rotationB + 95;
                        rotationA = i2
                                % 128;

                        contentType = this.headers.get(decodeString().intern());
                        this.headers.remove(decodeString().intern());
                    }
                } else {
                    switch (this.headers.containsKey(decodeString().intern()) ?
                            'G'
                                    : 34) {
                        case 34:
                            return;
                        default:
                            contentType = this.headers.get(decodeString().intern());
                            this.headers.remove(decodeString().intern());
                    }
                }
        }
    }

    @Override public String getBodyContentType() {
        // Falls back to the superclass value when storeHeaders found no matching entry.
        return contentType != null ? contentType : super.getBodyContentType();
    }

    @Override
    protected VolleyError parseNetworkError(final VolleyError volleyError) {
        // The error callback sees the raw VolleyError before the superclass processes it.
        if (errorCallback != null) {
            errorCallback.onFinished(volleyError);
        }

        return super.parseNetworkError(volleyError);
    }

    @Override public byte[] getBody() {
        return body;
    }

    /**
     * Final, so every subclass receives its parsed results only through onParsed.
     */
    @Override protected final void deliverResponse(T response) {
        onParsed(response);
    }

    abstract void onParsed(T response);

    /**
     * Builds a fixed 12-byte string whose first byte is 67; each next byte is the previous one
     * minus keyTable[index] minus 13, with index running from 4 to 14, and new String(bytes, 0)
     * maps each byte to a char with a zero high byte.
     */
    private static String decodeString() {
        byte[] keys = keyTable;
        byte[] chars = new byte[12];
        int key = 67;
        int index = 4;
        int i = 0;
        while (true) {
            chars[i] = (byte) key;
            if (i == 11) {
                break;
            }
            byte k = keys[index];
            i++;
            index++;
            key = key + -k - 13;
        }
        return (new String(chars, 0));
    }
}

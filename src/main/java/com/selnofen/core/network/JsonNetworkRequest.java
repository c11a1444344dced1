/*
 * Parses an HTTP response body into a JSONObject and hands it to a callback. Constructors store
 * the callback and a compressed flag. The body is decompressed according to a response header
 * whose name and accepted values are rebuilt at run time from a static byte table. The text is
 * then decoded with the response charset and parsed, together with a cache entry. Parse failures
 * become a ParseError, and onParsed later passes the parsed object to the callback.
 */
package com.selnofen.core.network;

import com.selnofen.core.Exceptions.CaughtExceptionManager;
import com.selnofen.core.log.Logger;
import com.selnofen.core.util.CompressionLibrary;
import com.selnofen.core.volley.Cache;
import com.selnofen.core.volley.NetworkResponse;
import com.selnofen.core.volley.ParseError;
import com.selnofen.core.volley.Response;
import com.selnofen.core.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request whose response body is parsed into a JSONObject, decompressing it
 * first according to its encoding header.
 */
final class JsonNetworkRequest extends BaseNetworkRequest {
    /**
     * May be null; parsing then short-circuits and onParsed does nothing.
     */
    private final NetworkCallback<JSONObject> jsonCallback;
    /**
     * When true, parsing returns a success with a null result without reading the body.
     */
    private boolean compressed;
    /**
     * Filled once by initKeys in the static block below, before any decodeString call can read it.
     */
    private static byte[] keyTable =
            null;
    static {
        initKeys();
    }

    private static int rotationA = 0;
    private static int rotationB = 1;

    static {
        new Logger();
    }

    JsonNetworkRequest(int method,
            final String url,
            final String body,
            final NetworkCallback<JSONObject> jsonCallback, boolean compressed) {
        // The body string goes to the base request; this class keeps only the callback and the
        // compressed flag.
        super(method, url, body, jsonCallback);
        String[] logHeader1 = {url};


        this.jsonCallback = jsonCallback;
        this.compressed = compressed;

    }

    JsonNetworkRequest(final String url,
            final byte[] body,
            final Map<String, String> headers,
            final NetworkCallback<JSONObject> jsonCallback) {
        // This form takes a raw byte body plus explicit headers, and it never sets the compressed
        // flag.
        super(url, body, jsonCallback);
        String[] logHeader = {url};

        this.jsonCallback = jsonCallback;

        compressed = false;
        // Stores the caller's headers through the base request, after the base constructor has
        // run.
        storeHeaders(headers);
    }

    @Override protected final Response<JSONObject> parseNetworkResponse(
            final NetworkResponse response) {
        String charset = null;
        String jsonString = null;
        try {
            // A null callback takes the default branch, which returns a success with no result and
            // no cache entry.
            switch (!(jsonCallback == null) ? 'd' : '`') {
                case 'd':
                    break;
                default:
                    return Response.success(null,
                            null);
            }
            if (compressed) {
                int i = rotationB + 59;
                rotationA = i % 128;
                return Response.success(null,
                        null);
            }
            // Replaced below by decompressed bytes when a recognized encoding value is present.
            byte[] data = response.data;
            byte i1 =
                    (byte) keyTable[100];
            // The header name is rebuilt from the same table entries here and in the get call
            // below, so the key checked and the key read always match.
            if (response.headers.containsKey(decodeString(i1, (short)
                    (i1 | 161),
                            (byte) keyTable[107]))) {
                int i = rotationB + 113;
                rotationA = i % 128;
                String encoding = response.headers.get(decodeString(i1, (short)
                        (i1 | 161),
                                (byte) keyTable[107]));
                // Gzip-encoded body
                if (encoding.equals(
                        decodeString((byte) keyTable[84], (short)
                                keyTable[41],
                                        (byte) keyTable[25]))) {
                    int i12 =
                            rotationA + 89;
                    rotationB = i12 % 128;
                    // This branch uses the gzip decompression routine.
                    data = CompressionLibrary.decompressGzipToByteArray(data);
                    if (i12 % 2 != 0) {
                        int i2 =
                                rotationA + 91;
                        rotationB = i2 % 128;
                    }
                } else if (encoding.equals(decodeString((byte) keyTable[18], (short)
                        -keyTable[89],
                                (byte) keyTable[100]))) {
                    // A second recognized encoding value uses the other decompression routine; any
                    // other value leaves data untouched.
                    data = CompressionLibrary.decompressToByteArray(data);
                    int j =
                            rotationB + 23;
                    rotationA = j % 128;
                }
            }
            charset = HttpHeaderParser.parseCharset(response.headers);
            // An unknown charset name throws UnsupportedEncodingException, which is caught below.
            jsonString = new String(data, charset);
            // An empty body yields a success with a null result instead of letting JSONObject
            // throw on empty text.
            if (jsonString.equals("")) {
                return Response.success(null,
                        null);
            }
            String[] logHeader12 = {jsonString};
            // Cache metadata is taken from the response headers so the parsed object is returned
            // together with it.
            Cache.Entry cacheEntry =
                    HttpHeaderParser.parseCacheHeaders(response);

            return Response.success(
                    new JSONObject(jsonString),
                    cacheEntry);
        } catch (JSONException e) {
            // Malformed JSON is reported to the exception manager, and the request fails with a
            // ParseError.
            CaughtExceptionManager.handleException(e);
            String[] logHeader2 = {charset, jsonString};
            return Response.error(new ParseError(response));
        } catch (UnsupportedEncodingException e) {
            CaughtExceptionManager.handleException(e);
            String[] logHeader3 = {charset};
            return Response.error(new ParseError(response));
        }
    }

    @Override final void onParsed(Object obj) {
        // The object is the JSONObject produced by parseNetworkResponse, and it may be null on the
        // short-circuit paths.
        JSONObject response = (JSONObject) obj;
        if (jsonCallback != null) {
            try {
                // Any Throwable from the callback is caught, so a failing handler cannot propagate
                // out of delivery.
                jsonCallback.onFinished(response);
            } catch (Throwable e) {
                CaughtExceptionManager.handleException(e);
            }
        }
    }


    private static void initKeys() {
        keyTable = new byte[]{17, -67, -25, 108, 15, -17, -1, 14, 23, -23, -15, -3, 8, -3, 7, 25, -19, -14, 3, 1, 1, -5, 14,
                61, -1, 9, -13, 13, -83, 11, -7, -6, 9, 8, 68, -73, 2, -7, -1, -3, 13, 69, -82, 13, -14, 3, 1, 1, -5,
                14, 15, -17, -1, 14, 23, -23, -15, -3, 8, -3, 7, 25, -19, -14, 3, 1, 1, -5, 14, 61, -1, 9, -13, 13, -80,
                15, -17, -1, 10, -5, 7, 71, -69, -13, 0, 3, -3, 68, 14, -35, -37, 7, -17, -1, 14, -15, 84, -5, -78, 71,
                12, -83, -1, 2, 9, -5, 7, 45, 26, -5, -78, -44, 1, -6, 15, -9, -6, 71, -24, -41, 11, -12, 11, -5, -5, 7,
                15, -17, -1, 14, 23, -23, -15, -3, 8, -3, 7, 25, -19, -14, 3, 1, 1, -5, 14, 61, -1, 9, -13, 13, -80, 15,
                -17, -1, 10, -5, 7, 71, -69, -13, 0, 3, -3, 74, -77, 7, -5, -2, 5, 0, 1, -3, -2, 15, 1, 68, -69, -9, 11,
                -12, 11, -5, -5, 7, 45, 26, -5, -78, 74, -15, 13, 4, -19, 15, 69, -42, -41, 4, 1, 78, -82, 13, -12, -4,
                16, -14, -1, 70, 14, -85, 3, 6, 50, 21, -78, -19, 17, -7, 15, -17, -1, 14, 23, -23, -15, -3, 8, -3, 7,
                25, -19, -14, 3, 1, 1, -5, 14, 61, -1, 9, -13, 13, -74, -9, 4, 1, 52, 21, -78, -1, -1, -6, 11, -19, 15,
                15, -17, -1, 14, 23, -23, -15, -3, 8, -3, 7, 25, -19, -14, 3, 1, 1, -5, 14, 61, -1, 9, -13, 13, -83, -1,
                19, -17, -2, 15, -17, -1, 14, 23, -23, -15, -3, 8, -3, 7, 25, -19, -14, 3, 1, 1, -5, 14, 61, -1, 9, -13,
                13, -78, -1, 79, -67, 2, -11, 0, 10, 1, -2, -8};
    }

    /**
     * Builds lengthBase + 4 bytes. The first byte is 112 - keyBase, and each later byte subtracts
     * keys[index] from the previous value, with index starting at 284 - indexBase. For example,
     * lengthBase 2 gives four characters and reads three table entries.
     */
    private static String decodeString(byte lengthBase, short indexBase, short keyBase) {
        byte[] keys = keyTable;
        int i = lengthBase + 4;
        int key = 112 - keyBase;
        byte[] chars = new byte[i];
        int i1 = i - 1;
        int index = 284 - indexBase;
        int i2 = 0;
        while (true) {
            chars[i2] = (byte) key;
            int j = i2 + 1;
            if (i2 == i1) {
                break;
            }
            key -= keys[index];
            index++;
            i2 = j;
        }

        // With a high byte of 0, this String constructor maps each byte to the char of its
        // unsigned value, and intern returns the canonical shared instance.
        return (new String(chars, 0).intern());
    }
}

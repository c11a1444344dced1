/*
 * Collects device and app facts into a map for reporting. The shared instance is set up with a
 * context, an API key and secured preferences, and then buildPayload fills a HashMap whose keys
 * and several values are built at run time by decode from the ENCODED table. The device id and
 * install id are computed once and cached in fields. The install id is looked up in secured
 * preferences, then in a plain preferences file where it is removed once read, and otherwise
 * generated and saved. If reading the device id or the ad info fails, the code uses a constant or
 * leaves fields out.
 */
package co.valvilio;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.selnofen.core.Exceptions.CaughtExceptionManager;
import com.selnofen.core.log.Logger;
import com.selnofen.core.security.SecureUtility;
import com.selnofen.core.storage.SecuredPreferences;
import com.selnofen.core.util.ContextHelper;
import com.selnofen.core.util.IContext;
import com.selnofen.core.util.Utility;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.UUID;

/**
 * One lazily created instance holds all state, so the configuration from initialize, setApiKey,
 * setPreferences and setStatus is shared by every caller of getInstance.
 */
final class DeviceInfoCollector {

    private static final Logger LOGGER = new Logger();
    private static DeviceInfoCollector instance = null;

    private IContext context;
    private SecuredPreferences prefs;
    private String androidId = null, apiKey, installId = null;
    private SecurePrefsConfig flagsHolder;
    private int status = 0;

    //region Methods
    private DeviceInfoCollector() {
    }

    /**
     * Synchronized so that two threads calling at the same time cannot each create an instance,
     * which would let configuration land on one that is then discarded.
     */
    static synchronized DeviceInfoCollector getInstance() {
        if (DeviceInfoCollector.instance == null) {
            DeviceInfoCollector.instance = new DeviceInfoCollector();
        }
        return DeviceInfoCollector.instance;
    }

    /**
     * Must run before buildPayload, which throws while context is null; it also creates the flags
     * holder that buildPayload reads without a null check.
     */
    final void initialize(final ContextHelper context) {
        if (context == null) {
            throw new NullPointerException();
        }
        this.context = context;
        this.flagsHolder = new SecurePrefsConfig(context);
    }

    protected static String getSettingKey() {
        // Built on every call rather than cached, but intern() in decode makes repeated results
        // the same String object.
        return decode((byte) ENCODED[7], (byte) ENCODED[39], (short) -ENCODED[22]);
    }

    final HashMap buildPayload() throws IllegalAccessException {
        // apiKey comes only from setApiKey and context only from initialize, so both must have
        // been called first. setPreferences is also needed, since getOrCreateInstallId reads prefs
        // without checking it.
        if (apiKey == null || context == null) {
            throw new IllegalAccessException(decode((byte) ENCODED[205], (byte) (ENCODED[120] - 1), (short) ((byte) (ENCODED[120] - 1) | 0x205)));
        }
        final HashMap hashMap = new HashMap();
        hashMap.put(decode((byte) -ENCODED[30], (byte) ENCODED[39], (short) (ENCODED[39] | 0x104)), this.status);
        hashMap.put(decode((byte) 65, (byte) ENCODED[115], (short) 50), this.getAppPackageName());
        // The key built here uses the same decode arguments as the hash prefix and the fallback
        // value inside getDeviceId.
        hashMap.put(decode((byte) ENCODED[4], (byte) ENCODED[39], (short) 440), this.getDeviceId());
        hashMap.put(decode((byte) ENCODED[53], (byte) ENCODED[76], (short) ENCODED[14]), getTimestamp());

        // Raw epoch millis sit beside getTimestamp's zone-shifted value, so both forms of the time
        // are sent.
        hashMap.put(decode((byte) ENCODED[53], (byte) ENCODED[25], (short) ENCODED[80]), System.currentTimeMillis());
        hashMap.put(decode((byte) (ENCODED[297] + 1), (byte) ENCODED[39], (short) (ENCODED[39] | 0x1b4)), Build.VERSION.RELEASE);
        hashMap.put(decode((byte) ENCODED[303], (byte) ENCODED[39], (short) ENCODED[39]), this.getOrCreateInstallId());
        hashMap.put(decode((byte) -ENCODED[30], (byte) ENCODED[80], (short) (ENCODED[80] | 0x5d)), this.apiKey);
        hashMap.put(decode((byte) ENCODED[61], (byte) ENCODED[80], (short) (ENCODED[80] | 0x7e)), isRooted());
        hashMap.put(decode((byte) ENCODED[148], (byte) ENCODED[80], (short) (ENCODED[80] | 0x4f)), getSettingKey());
        hashMap.put(decode((byte) (ENCODED[297] - 1), (byte) ENCODED[46], (short) 290), Build.MODEL);
        hashMap.put(decode((byte) (ENCODED[297] + 1), (byte) ENCODED[25], (short) 260),
                decode((byte) ENCODED[489], (byte) ENCODED[115], (short) (BASE_POSITION - 4)));
        hashMap.put(decode((byte) -ENCODED[22], (byte) ENCODED[25], (short) (ENCODED[25] | 0x5c)),
                decode((byte) ENCODED[46], (byte) ENCODED[115], (short) 185));
        // flagsHolder is non-null only after initialize, which the guard above ensures by
        // requiring context.
        hashMap.put(decode((byte) -ENCODED[30], (byte) ENCODED[25], (short) 278), flagsHolder.getStatus(this.status == 1));
        // A null result means the lookup threw or returned nothing, and then neither ad field is
        // added.
        final RemoteAdIdFetcher.AdIdInfo adInfo = this.fetchAdInfo();
        if (adInfo != null) {
            // the id is only reported when the info marks it as available
            final String adId = adInfo.available ? adInfo.adId : null;
            if (adId != null) {
                hashMap.put(decode((byte) 50, (byte) ENCODED[39], (short) (ENCODED[39] | 0x7c)), adId);
            }
            // The availability flag is sent as 1 or 0 whenever info exists, even when the id
            // itself was left out.
            hashMap.put(decode((byte) (ENCODED[297] + 1), (byte) ENCODED[39], (short) 124), adInfo.available ? 1 : 0);
        }
        hashMap.put(decode((byte) -ENCODED[154], (byte) ENCODED[94], (short) 122), EulaPopupManager.getEulaStatus(context.getContext()));
        return hashMap;
    }

    public static boolean hasStoredInstallId(Context context, SecuredPreferences prefs) {
        // Both stores are checked with the key that getOrCreateInstallId uses. Passing false keeps
        // the plain copy in place, so this check has no side effects.
        if (prefs.getString(decode((byte) ENCODED[303], (byte) ENCODED[271], (short) 92), null) != null)
            return true;
        return readAndClearPref(context, decode((byte) ENCODED[303], (byte) ENCODED[271], (short) 92), false) != null;
    }

    private String getOrCreateInstallId() {
        // Caching in the field means the preference lookups and any UUID generation happen at most
        // once per instance.
        if (installId == null) {
            // read install id from pref file
            installId = prefs.getString(decode((byte) ENCODED[303], (byte) ENCODED[271], (short) 92), null);
            if (installId == null) {
                // fall back to the plain shared preferences
                installId = readAndClearPref(context.getContext(), decode((byte) ENCODED[303], (byte) ENCODED[271], (short) 92), true);
                if (installId == null) {
                    // generate a new random id
                    installId = UUID.randomUUID().toString();
                }
                prefs.putString(decode((byte) ENCODED[303], (byte) ENCODED[271], (short) 92), installId);
            }
        }
        return installId;
    }

    final String getDeviceId() {
        // A non-null field, including the fallback constant, stops any recomputation, so a failed
        // first attempt is kept for the life of the instance.
        if (androidId == null) {
            try {
                final Context appContext = context.getContext().getApplicationContext();
                final ContentResolver resolver;
                try {
                    resolver = (ContentResolver) Class.forName(decode((byte) 50, (byte) ENCODED[236], (short) 581)).getMethod(decode((byte) ENCODED[259], (byte) ENCODED[81], (short) 322), ((Class<?>[]) null)).invoke(appContext, (Object[]) null);
                } catch (final Throwable t) {
                    throw t.getCause();
                }
                androidId = Settings.Secure.getString(resolver,
                        decode((byte) 50, (byte) ENCODED[13], (short) ENCODED[18]));
                // A null or empty value gives the bare constant. Otherwise the MD5 of the constant
                // joined with the value is stored, so the raw setting value is never kept.
                if (!TextUtils.isEmpty(androidId)) {
                    androidId = Utility.md5(decode((byte) ENCODED[4], (byte) ENCODED[39], (short) 440) + androidId);
                } else {
                    androidId = decode((byte) ENCODED[4], (byte) ENCODED[39], (short) 440);
                }
            } catch (Throwable e) {
                // The exception is passed to the handler before the fallback is stored, so callers
                // of getDeviceId always get a non-null string.
                CaughtExceptionManager.handleException(e);
                androidId = decode((byte) ENCODED[4], (byte) ENCODED[39], (short) 440);
            }
        }
        return androidId;
    }

    final void setApiKey(final String apiKey) {
        if (apiKey == null) {
            throw new NullPointerException();
        }
        this.apiKey = apiKey;
    }

    final void setPreferences(final SecuredPreferences prefs) {
        this.prefs = prefs;
    }

    //region Private methods
    private static long getTimestamp() {
        // Calendar.getInstance uses the default time zone and the current time.
        final Calendar calendar = Calendar.getInstance();

        // Both offsets are in milliseconds. With a zone offset of 3,600,000 and a DST offset of 0,
        // the result is the epoch time minus one hour.
        return calendar.getTimeInMillis() - calendar.get(Calendar.ZONE_OFFSET) - calendar.get(Calendar.DST_OFFSET);
    }

    private static boolean isRooted() {
        final String[] rootHints = {
                decode((byte) ENCODED[80], (byte) ENCODED[76], (short) 286),
                decode((byte) ENCODED[80], (byte) ENCODED[28], (short) 259),
                decode((byte) ENCODED[80], (byte) ENCODED[89], (short) 593),
                decode((byte) ENCODED[80], (byte) ENCODED[18], (short) (ENCODED[18] | 0xa3)),
                decode((byte) ENCODED[80], (byte) ENCODED[16], (short) 305),
                decode((byte) ENCODED[80], (byte) ENCODED[16], (short) (ENCODED[120] + 1)),
                decode((byte) ENCODED[80], (byte) ENCODED[84], (short) 146),
                decode((byte) ENCODED[80], (byte) ENCODED[28], (short) 163)
        };

        for (final String hint : rootHints) {
            // The loop returns true on the first path that exists and checks no more entries; it
            // returns false only after all eight are missing.
            if (new File(hint + decode((byte) -ENCODED[30], (byte) ENCODED[25], (short) (ENCODED[25] | 0x114))).exists()) {
                return true;
            }
        }
        return false;
    }

    private RemoteAdIdFetcher.AdIdInfo fetchAdInfo() {
        RemoteAdIdFetcher.AdIdInfo info = null;
        try {
            // Only Exception is caught, so an Error thrown by the fetcher still propagates to
            // buildPayload.
            info = RemoteAdIdFetcher.fetchAdInfo(context.getContext());
        } catch (Exception e) {
            info = null;
        }
        return info;
    }

    /**
     * Reads key from the named private storage. When erase is true, a found value is
     * removed. commit() writes synchronously before the method returns.
     */
    private static String readAndClearPref(final Context context, final String key, final boolean erase) {
        String pref = null;
        // The plain file opened here is also the backing store for the secured wrapper below, so
        // both forms of a key share one file.
        final SharedPreferences storage = context.getSharedPreferences(decode((byte) ENCODED[170], (byte) ENCODED[24], (short) 276), Context.MODE_PRIVATE);
        // contains checks only the raw key, so a value kept in secured form under a transformed
        // name leads to this branch.
        if (!storage.contains(key)) {
            // a key missing from the plain storage may still be held in its secured form
            final SecuredPreferences securePrefHolder = new SecuredPreferences(storage, new SecureUtility(decode((byte) ENCODED[170], (byte) ENCODED[9], (short) 332)), true);
            pref = securePrefHolder.getString(key, null);
            if (pref != null) {
                if (erase) {
                    // The value is removed only when it was found and erase is true; a missing key
                    // leaves the storage untouched.
                    securePrefHolder.removeValue(key);
                }
            }
        } else {
            pref = storage.getString(key, null);
            if (pref != null) {
                if (erase) {
                    // The plain branch works the same way as the secured one, removing only a
                    // found value and only when erase is true.
                    storage.edit().remove(key).commit();
                }
            }
        }
        return pref;
    }

    private String getAppPackageName() {
        final Context appContext = context.getContext().getApplicationContext();
        try {
            // The class and method names are built at run time. The class name uses the same
            // arguments as the lookup in getDeviceId, and the result is returned as the package
            // name.
            return (String) Class.forName(decode((byte) 50, (byte) ENCODED[236], (short) 581)).getMethod(decode((byte) ENCODED[259], (byte) ENCODED[271], (short) ENCODED[94]), ((Class<?>[]) null)).invoke(appContext, (Object[]) null);
        } catch (final Throwable t) {
            // The wrapped cause is rethrown unchanged instead of falling back, so a failure here
            // makes buildPayload fail.
            throw sneakyThrow(t.getCause());
        }
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // Because T is erased, the cast is unchecked, and the throwable leaves as-is without a
        // throws clause. The RuntimeException return type lets callers write throw
        // sneakyThrow(...).
        throw (T) thrown;
    }

    //endregion

    //region Properties
    public final void setStatus(int status) {
        // No range is enforced; only the value 1 changes the flagsHolder call in buildPayload.
        this.status = status;
    }

    /**
     * decode reads this table one byte per step; each entry, minus 2, is added to the previous
     * character's value.
     */
    private static final byte[] ENCODED = new byte[]{32, -9, 111, 87, 70, 8, -4, 3, -13, 10, -60, 75, -20, 9, 7, -61, 15, -8, 16, -1, -4, -3, -52, 55,
            14, 1, 8, -13, 11, 8, -68, 23, 46, 1, 8, -13, 21, -2, 25, 2, 1, -66, 86, -3, -77, 82, 4, -1, 9, -11, -3,
            3, -67, 69, 14, 1, 8, -13, 21, -2, -82, 67, 15, -8, -66, 85, -2, 8, -1, -13, 4, -67, 75, -3, -66, 72, 5,
            11, 3, 3, 0, 17, -49, 37, 20, -15, 15, 4, -9, 12, -8, 7, -5, -28, 29, -58, 3, -7, 15, -11, 73, 0, 17,
            -82, 67, 5, 20, -43, 29, -40, -19, 80, -69, 69, 3, 6, -35, 40, 1, -45, 43, -11, 3, 12, -5, -41, -19, 80,
            0, 17, -49, 37, 20, -15, 15, 4, -9, 12, -8, 7, -5, -28, 29, -58, 3, -7, 15, -11, 71, 15, 2, -1, 5, -54,
            -24, 7, 80, -10, -3, 6, 5, 0, 17, -46, 35, 19, -11, -4, 4, -14, 27, -3, 10, 6, -14, -26, 29, -58, 3, -7,
            15, -11, 73, 0, 11, -7, 15, -15, 21, -13, -67, 80, -7, 20, -85, 70, 7, -3, -11, 16, 3, -3, 5, -11, -20,
            31, -6, -30, 35, 19, -11, -4, 4, -14, 27, -3, 10, 6, -14, -26, 29, -58, 3, -7, 15, -11, 84, -11, 16, 3,
            -3, 5, -11, -67, 77, -4, 22, -87, 72, 14, -1, 0, -75, 80, 3, 7, -82, 85, -12, 0, 20, -1, -11, -67, 82,
            4, -11, 3, -54, 56, 7, -3, -40, -19, 80, 43, -2, 1, -76, 84, -11, 13, 1, 5, 4, 0, 17, -47, 46, 1, 8,
            -13, 11, 8, -32, 21, 16, -2, -1, 12, -15, 15, 55, -1, 21, -17, -48, 63, 5, -10, 0, 13, -59, 53, 9, 7,
            -61, 4, -9, 3, 9, 70, -15, 9, 7, -61, -10, -3, -40, 3, 4, 43, -2, 1, -26, 21, 13, 1, 5, 4, -34, 36, -11,
            3, 15, 1, -15, 6, 70, 8, -4, 3, -13, 10, -60, 53, 9, 7, -61, -11, 16, 3, -3, 5, -11, -20, 31, -6, -30,
            35, 19, -11, -4, 4, -14, 27, -3, 10, 6, -14, -26, 29, -58, 3, -7, 15, -11, 84, -11, 16, 3, -3, 5, -11,
            -67, 77, -4, 22, -87, 72, 14, -1, 0, -75, 85, -12, 0, 20, -1, -11, -67, 82, 4, -11, 3, -54, 56, 7, -3,
            -40, -19, 80, -3, 10, -6, 5, -1, 4, 55, -1, 21, -17, -48, 63, 5, -10, 0, 13, -59, 75, -20, 9, 7, -61,
            55, -1, 21, -17, -48, 63, 5, -10, 0, 13, -59, 47, -8, 16, -1, -4, -3, 70, 8, -4, 3, -13, 10, -60, 53, 9,
            7, -61, 57, -3, 10, 5, 9, -16, 7, 1, -52, 5, 20, 3, 6, 7, 5, -11, 1, 13, 21, -10, 3, -3, 5, -11, 1, 29,
            -24, 18, -7, -9, 32, -13, 1, 3, 7, -3, 17, -10, 3, -17, 21, -13, 21, 3, 19, -11, -4, 4, -14, 27, -3, 10,
            6, -14, -26, 29, 0, 17, -46, 35, 19, -11, -4, 4, -14, 27, -3, 10, 6, -14, -26, 29, -58, 3, -7, 15, -11,
            70, 7, -3, -40, -19, 80, -2, 7, -3, -2, 9, -11, 14, -6, 70, 8, -4, 3, -13, 10, -60, 70, -13, -51, 75,
            -20, 9, 7, -61, 0, 17, -34, 19, 4, 10, -8, 8, 0, -21, 21, 14, -6, 15, -8, 16, -1, -4, -3, -3, 12, -3, 1,
            -18, 10, 8, 9, 7, -3, 1};
    /**
     * Used as BASE_POSITION - 4, so decode receives a position of 152 and starts reading at
     * ENCODED[445].
     */
    private static final int BASE_POSITION = 156;

    // builds a string from ENCODED, starting at the given position
    private static String decode(byte first, short lastIndex, short position) {
        final byte[] data = ENCODED;
        // Exactly lastIndex + 1 characters are produced.
        final int length = lastIndex + 1;
        final byte[] chars = new byte[length];
        final int end = length - 1;
        // The first character does not come from the table. For example, first = 10 gives a
        // starting value of 57.
        int current = first + 47;
        // The first table read is at index 597 - position: a position of 100 reads ENCODED[497],
        // then ENCODED[498], and so on.
        int index = 596 - position;
        int pos = 0;
        while (true) {
            chars[pos] = (byte) current;
            index++;
            if (pos == end) {
                // This constructor sets each char to the byte's unsigned value with a zero high
                // byte, and intern() returns one shared instance for equal results.
                return (new String(chars, 0)).intern();
            }
            pos++;
            current = current + data[index] - 2;
        }
    }
    //endregion

    //endregion
}

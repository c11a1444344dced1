/*
 * Collects app and device details once, turns an uncaught exception into a keyed report map and,
 * when reporting is enabled and a SendAndForgetManager instance is available, posts it as JSON to
 * a configured URL; otherwise the crash goes to CaughtExceptionManager. The singleton comes from
 * getInstance, and then setPrefs, applyConfig and configure supply the crash-count store, the
 * reporting switch, the URL, the service intent and the SelectiveExceptionHandler that wraps the
 * listener. On a crash the listener reports, schedules the service intent through AlarmManager,
 * records the crash time and count, then kills the process. Report keys, preference keys and
 * reflected class, method and field names are all built at run time by the two byte-table
 * decoders.
 */
package co.valvilio;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.selnofen.core.Exceptions.CaughtExceptionManager;
import com.selnofen.core.Exceptions.SelectiveExceptionHandler;
import com.selnofen.core.log.Logger;
import com.selnofen.core.network.SendAndForgetManager;
import com.selnofen.core.storage.SecuredPreferences;
import com.selnofen.core.util.JsonHelper;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

final class CrashReporter {
    /**
     * Base URL plus error path, set in configure; it stays null until then.
     */
    private String errorReportUrl;

    private static final Logger logger = new Logger();
    /**
     * These device and package statics are filled once by loadDeviceInfo and shared by every
     * report; if that load fails they stay null and are reported as null.
     */
    private static String versionCode = null;
    private static String sdkName = null;
    private static String installId = null;
    private static String osVersion = null;
    private static String deviceModel = null;
    private static String deviceManufacturer = null;
    /**
     * Created lazily by getInstance and then reused for the life of the process.
     */
    private static CrashReporter instance = null;
    private SecuredPreferences prefs;
    private Intent serviceIntent;

    /**
     * Package names passed to SelectiveExceptionHandler together with the listener: this class's
     * own package and one decoded name.
     */
    private HashSet packageFilters;
    private SelectiveExceptionHandler.Listener uncaughtListener;
    /**
     * Weak, so holding the application context here does not keep it alive; the listener schedules
     * a restart only while it is still reachable.
     */
    private WeakReference<Context> appContextRef;
    /**
     * False until applyConfig reads the flag as 1, so crashes are not posted before that.
     */
    private boolean reportingEnabled = false;
    private SelectiveExceptionHandler exceptionHandler;

    /**
     * Shared table read by decodeString; it is filled by the static initializer before any
     * constructor or method can run.
     */
    private static byte[] encodedStrings;

    private static int seed;
    private static int counterA;
    private static int counterB;

    /**
     * Private; obtain the instance through getInstance.
     */
    private CrashReporter(ContextWrapper context) {
        // Crash callback; it only reaches an exception handler through the
        // SelectiveExceptionHandler built in configure.
        this.uncaughtListener = new SelectiveExceptionHandler.Listener() {
            // Byte table read only by decodeListenerString, each entry a step between successive
            // output bytes.
            private final byte[] listenerStrings = {93, -98, 104, -97, 3, 18, -1, -1, 17, -24, 12, 3, -19, 15, 0, -11, 48, -50,
                    22, -1, -10, -3, 12, -5, 2, 71, 0, 10, -12, 14, -82, 15, -14, 85, -86, 23, -9, 7, -15, 6, 81, -83,
                    6, 80, -83, 13, 4, 70, -77, 10, -18, 5, 85, -4, -77, 84, -82, 15, 3, -11, 2, 11, -14, 70, 3, 18, -1,
                    -1, 17, -24, 12, 3, -19, 15, 0, -11, 48, -50, 22, -1, -10, -3, 12, -5, 2, 71, 0, 10, -12, 14, -68,
                    -12, 1, 4, -2, 69, 3, 18, -1, -1, 17, -24, 12, 3, -19, 15, 0, -11, 48, -50, 22, -1, -10, -3, 12, -5,
                    2, 71, 0, 10, -12, 14, -67, -10, 2, 72, -76, 85, -82, 15, -8, 11, 69, -81, 14, -10, 2, -2, -1, 71,
                    19, -4, 3, 18, -1, -1, 17, -24, 12, 3, -19, 15, 0, -11, 48, -50, 22, -1, -10, -3, 12, -5, 2, 71, 0,
                    10, -66, 3, -18, 18, -4, 73, -72, -10, 85, -4, -77, -24, 12, 3, -19, 15, 0, -11, 48, -50, 22, -1,
                    -10, -3, 12, -5, 2, 71, 0, 10, -12, 14, -77, 0, -4, 85, -81, 14, -10, 2, -2, -1, 16, 2};

            // Reports the crash, schedules the service restart and terminates the process.
            @Override
            public final void traceUncaughtException(Thread uncaughtThread, Throwable uncaughtException) {
                // The inner try counts the crash exactly once on every path. The outer try makes
                // sure any failure still reaches the kill below, and so does the recovered path.
                try {
                    // Built before any JSON work, so a failure there lands in the outer catch and
                    // still reaches the kill.
                    HashMap errorEventData = buildReport(uncaughtException);
                    boolean recovered = false;
                    try {
                        try {
                            // A JSONException here falls to the catch below, which marks the crash
                            // as recovered.
                            JSONObject eventDataJson = JsonHelper.toJSON(errorEventData);
                            decodeListenerString(35, 33, (short) 25);
                            (new String[1])[0] = eventDataJson.toString();

                            boolean posted = false;
                            // Posting needs both the enabled flag and a non-null manager for the
                            // decoded key; in any other case posted stays false.
                            if (reportingEnabled) {
                                byte managerKeyBase = listenerStrings[14];
                                if (SendAndForgetManager.getInstance(decodeListenerString(37, managerKeyBase, (byte) (managerKeyBase | 0x3a))) != null) {
                                    managerKeyBase = listenerStrings[14];
                                    SendAndForgetManager.getInstance(decodeListenerString(37, managerKeyBase, (byte) (managerKeyBase | 0x3a)))
                                            .postJsonStringToUrl(eventDataJson.toString(), errorReportUrl);
                                    posted = true;
                                }
                            }

                            // With no post, the crash is wrapped in an Exception carrying a
                            // decoded message and handed to CaughtExceptionManager, so it is still
                            // recorded locally.
                            if (!posted) {
                                decodeListenerString(listenerStrings[40], 33, listenerStrings[208]);
                                byte messageBase = listenerStrings[24];
                                String message = decodeListenerString(listenerStrings[14], messageBase, (byte) (messageBase | 0x19));
                                CaughtExceptionManager.handleException(new Exception(message, uncaughtException));
                            }

                            if ((appContextRef != null) && (appContextRef.get() != null)) {
                                decodeListenerString(173, 33, listenerStrings[14]);
                                (new String[1])[0] = "10";
                                // The service intent comes from configure; scheduleRestart
                                // rethrows its failures unchecked, which sends control through the
                                // incrementing catch below.
                                scheduleRestart(CrashReporter.this, appContextRef.get());
                            }

                            // Leaves 1.5 seconds before the kill below for work started above to
                            // run.
                            Thread.sleep(1500L);
                        } catch (JSONException | OutOfMemoryError failure) {
                            CaughtExceptionManager.handleException(failure);
                            decodeListenerString(113, 33, (short) 28);
                            // A JSON or memory failure while reporting is treated as handled: the
                            // original exception is then handed on below before the process is
                            // killed, but no restart is scheduled.
                            recovered = true;
                        }
                    } catch (Throwable failure) {
                        incrementCrashCount(CrashReporter.this);
                        // The rethrow goes to the outer catch, which skips the recovered branch
                        // and goes straight to the kill.
                        throw failure;
                    }
                    incrementCrashCount(CrashReporter.this);
                    // Only the JSON or OutOfMemoryError path sets this; the original exception is
                    // then reported as-is and given another 1.5 seconds.
                    if (recovered) {
                        CaughtExceptionManager.handleException(uncaughtException);
                        Thread.sleep(1500L);
                    }
                } catch (Throwable failure) {
                    decodeListenerString(113, 33, (short) 28);
                }
                // If killProcess returns, System.exit ends the JVM with status 10.
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(10);
            }

            // Decodes an obfuscated string from this listener's table.
            private String decodeListenerString(int offset, int start, short length) {
                // Walks the table forward from index 177 minus offset; each next byte is the
                // previous one minus the table entry plus one.
                byte[] table = listenerStrings;
                // The first output byte is start plus 83, for example start 33 gives 116, before
                // any table entry is read.
                int value = start + 83;
                int position = -1;
                int index = 176 - offset;
                // Output length is 61 minus length, so length must be at most 60; for example
                // length 25 gives 36 bytes, reading 35 entries from index 142 when offset is 35.
                int size = 61 - length;
                byte[] decoded = new byte[size];
                int last = size - 1;
                while (true) {
                    position++;
                    index++;
                    decoded[position] = (byte) value;
                    if (position == last) {
                        break;
                    }
                    value = value - table[index] + 1;
                }
                // The zero high byte maps each byte to a char from 0 to 255; intern returns the
                // shared instance for equal strings.
                return new String(decoded, 0).intern();
            }
        };
        // Raw set of package names consulted by SelectiveExceptionHandler.
        this.packageFilters = new HashSet();
        this.packageFilters.add(getClass().getPackage().getName());
        String extraPackageFilter = decodeString(401, encodedStrings[135], encodedStrings[193]);
        this.packageFilters.add(extraPackageFilter);
        // The application context rather than the given wrapper is kept, so the reference does not
        // tie the reporter to one component.
        this.appContextRef = new WeakReference(context.getApplicationContext());

        // A failed device lookup is swallowed, so construction always completes, with the device
        // statics left as they were.
        try {
            loadDeviceInfo(context);
        } catch (Throwable e) {
            // With seed 86, start is 86 or 33, which gives 119, and 119 AND 0xa9 gives 33 for the
            // byte passed on.
            short start = (short) (seed | 0x21);
            decodeString(start, (byte) (start & 0xa9), encodedStrings[363]);
        }
    }

    /**
     * The context is only used by the call that creates the instance; later calls return the
     * existing one and ignore their argument.
     */
    static CrashReporter getInstance(ContextWrapper context) {
        if (instance == null) {
            instance = new CrashReporter(context);
        }

        return instance;
    }

    /**
     * Leaves reportingEnabled unchanged when the decoded key is absent.
     */
    final void applyConfig(FeatureFlags config) {
        try {
            if (!config.has(decodeString(encodedStrings[231], encodedStrings[11], encodedStrings[4]))) {
                return;
            }
            // Only the value 1 enables reporting; any other integer disables it, and a failing
            // lookup is passed to CaughtExceptionManager with the flag left unchanged.
            boolean isEnabled = config.getInt(decodeString(encodedStrings[231], encodedStrings[11], encodedStrings[4])).intValue() == 1;

            this.reportingEnabled = isEnabled;
        } catch (Throwable error) {
            decodeString(233, encodedStrings[12], encodedStrings[2]);
            CaughtExceptionManager.handleException(error);
        }
    }

    /**
     * Without prefs, incrementCrashCount does nothing and no crash count is kept.
     */
    final void setPrefs(SecuredPreferences securePrefs) {
        this.prefs = securePrefs;
    }

    /**
     * Must run before a crash for the report to have a URL, the restart to have an intent and the
     * listener to be attached to a handler.
     */
    final void configure(Intent serviceIntent, ConfigValues configValues) {
        try {
            // Plain concatenation, so any separator between base URL and path must already be in
            // one of the two values.
            this.errorReportUrl = configValues.getBaseUrl() + configValues.getErrorReportPath();
            this.serviceIntent = serviceIntent;
            // A failure before this line leaves the handler unset, and the error is swallowed.
            this.exceptionHandler = new SelectiveExceptionHandler(this.uncaughtListener, this.packageFilters);
        } catch (Throwable error) {
            decodeString(encodedStrings[82], encodedStrings[12], encodedStrings[147]);
        }
    }

    // Schedules the service intent to be started again ten seconds from now.
    private static void scheduleRestart(CrashReporter reporter, Context context) {
        try {
            decodeString(357, encodedStrings[12], encodedStrings[2]);
            String serviceName = decodeString(158, encodedStrings[193], encodedStrings[12]);
            Object service;
            try {
                // Looks up, on a decoded class, a method taking one String, and invokes it on the
                // context with the decoded service name; the result is used as the AlarmManager.
                Method method = Class.forName(decodeString(encodedStrings[12], encodedStrings[193], encodedStrings[193]))
                        .getMethod(decodeString(-encodedStrings[169], encodedStrings[84], encodedStrings[2]), new Class[]{String.class});
                service = method.invoke(context, new Object[]{serviceName});
            } catch (Throwable reflectionError) {
                // Unwraps the reflection exception so the target method's own exception is what
                // propagates.
                throw reflectionError.getCause();
            }
            AlarmManager alarmManager = (AlarmManager) service;
            decodeString(193, encodedStrings[316], encodedStrings[71]);
            // FLAG_CANCEL_CURRENT cancels any pending intent already made for the same service
            // intent and request code 0 before creating this one, so the alarm uses a fresh one.
            PendingIntent pendingIntent = PendingIntent.getService(context, 0, reporter.serviceIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            // Wall-clock time ten seconds after the crash, matching the RTC alarm type below.
            long timeToSendLogs = System.currentTimeMillis() + 10000L;

            // RTC does not wake a sleeping device; the alarm is then delivered once the device is
            // next awake.
            alarmManager.set(AlarmManager.RTC, timeToSendLogs, pendingIntent);
        } catch (Throwable undeclared) {
            // Passes checked exceptions from reflection up without a throws clause.
            throw sneakyThrow(undeclared);
        }
    }

    // Stores the crash time and increments the stored crash counter.
    private static void incrementCrashCount(CrashReporter reporter) {
        if (reporter.prefs != null) {
            reporter.prefs.putLong(decodeString(147, encodedStrings[160], encodedStrings[147]), System.currentTimeMillis());
            // A missing counter reads as 0, so the first crash stores 1, and a stored 2 becomes 3.
            int crashCount = reporter.prefs.getInt(decodeString(176, encodedStrings[135], encodedStrings[93]), 0);
            byte messageBase = encodedStrings[4];
            decodeString(268, messageBase, (byte) (messageBase | 0x32));
            (new String[1])[0] = String.valueOf(crashCount);
            reporter.prefs.putInt(decodeString(176, encodedStrings[135], encodedStrings[93]), crashCount + 1);
        }
    }

    /**
     * Reads package and build details into the shared statics; reflection failures propagate
     * unchecked through sneakyThrow.
     */
    private static void loadDeviceInfo(ContextWrapper context) throws PackageManager.NameNotFoundException {
        try {
            Object packageManagerObj;
            try {
                // Reflection on a decoded class gives a no-argument method whose result is used as
                // the package manager object.
                Class<?> receiverClass = Class.forName(decodeString(encodedStrings[12], encodedStrings[193], encodedStrings[193]));
                byte methodNameBase = encodedStrings[84];
                Method method = receiverClass.getMethod(decodeString(372, methodNameBase, methodNameBase), new Class[0]);
                packageManagerObj = method.invoke(context, new Object[0]);
            } catch (Throwable reflectionError) {
                throw reflectionError.getCause();
            }

            int numericProcess = counterA + 69;
            counterB = numericProcess % 128;
            if (numericProcess % 2 == 0) {
            }

            Object packageName;
            // A second no-argument method on the same class gives the package name passed to the
            // package info lookup.
            try {
                Method method = Class.forName(decodeString(encodedStrings[12], encodedStrings[193], encodedStrings[193]))
                        .getMethod(decodeString(388, encodedStrings[84], encodedStrings[127]), new Class[0]);
                packageName = method.invoke(context, new Object[0]);
            } catch (Throwable reflectionError) {
                throw reflectionError.getCause();
            }

            Object packageInfo;
            // Calls a decoded method taking a String and an int on the package manager object,
            // passing flags 0.
            try {
                Method method = Class
                        .forName(decodeString((short) (encodedStrings[341] + 1), encodedStrings[193], encodedStrings[31]))
                        .getMethod(decodeString(248, encodedStrings[84], encodedStrings[127]), new Class[]{String.class, Integer.TYPE});
                Object[] arguments = new Object[]{packageName, Integer.valueOf(0)};
                packageInfo = method.invoke(packageManagerObj, arguments);
            } catch (Throwable reflectionError) {
                throw reflectionError.getCause();
            }

            // Three fields are read from the same package info object: two as Strings and one as
            // an int, which is stored as text.
            installId = (String) Class
                    .forName(decodeString(encodedStrings[3], encodedStrings[193], (byte) -encodedStrings[218]))
                    .getField(decodeString(183, encodedStrings[93], encodedStrings[0]))
                    .get(packageInfo);
            versionCode = String.valueOf(Class
                    .forName(decodeString(encodedStrings[3], encodedStrings[193], (byte) -encodedStrings[218]))
                    .getField(decodeString(331, encodedStrings[29], encodedStrings[0]))
                    .getInt(packageInfo));
            sdkName = (String) Class
                    .forName(decodeString(encodedStrings[3], encodedStrings[193], (byte) -encodedStrings[218]))
                    .getField(decodeString(-encodedStrings[311], encodedStrings[29], encodedStrings[0]))
                    .get(packageInfo);
            // Build fields need no reflection and are copied only after every lookup above has
            // succeeded.
            osVersion = Build.VERSION.RELEASE;
            deviceModel = Build.MODEL;
            deviceManufacturer = Build.MANUFACTURER;
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * Each report is a fresh map; an Exception partway through leaves the entries already added,
     * and the partial map is still returned.
     */
    private static HashMap buildReport(Throwable throwable) {
        HashMap errorEventData = new HashMap();
        try {
            StringWriter sw = new StringWriter();
            // printStackTrace writes the full trace with its causes into the StringWriter, which
            // is stored as one string.
            throwable.printStackTrace(new PrintWriter(sw));

            // The report time is a Date taken at build time rather than at post time.
            errorEventData.put(decodeString(encodedStrings[29], (byte) -encodedStrings[296], encodedStrings[28]), new Date());
            errorEventData.put(decodeString(261, encodedStrings[93], encodedStrings[147]), installId);
            errorEventData.put(decodeString(348, encodedStrings[12], encodedStrings[8]), sw.toString());
            errorEventData.put(decodeString(320, encodedStrings[29], encodedStrings[160]), versionCode);
            errorEventData.put(decodeString(341, encodedStrings[29], encodedStrings[93]), sdkName);
            errorEventData.put(decodeString(267, encodedStrings[299], encodedStrings[29]), osVersion);
            errorEventData.put(decodeString(423, encodedStrings[0], encodedStrings[28]), deviceManufacturer);
            errorEventData.put(decodeString((short) (seed << 1), encodedStrings[0], encodedStrings[12]), deviceModel);
            // A new random UUID is made for every report, so two reports of the same crash get
            // different identifiers.
            errorEventData.put(decodeString(153, encodedStrings[11], encodedStrings[28]), UUID.randomUUID().toString());
            errorEventData.put(decodeString(156, encodedStrings[4], encodedStrings[4]), SessionInfo.getInstance().getDeviceId());
            errorEventData.put(decodeString(162, encodedStrings[12], encodedStrings[0]), SessionInfo.getInstance().getSettingKey());
        } catch (Exception e) {
            decodeString(216, encodedStrings[84], encodedStrings[314]);
        }
        // Never null; at worst an empty map, which JsonHelper still turns into JSON.
        return errorEventData;
    }

    static {
        // Fills the table and seed before anything in the class can decode.
        initEncodedStrings();
        counterA = 0;
        counterB = 1;
    }

    private static void initEncodedStrings() {
        encodedStrings = new byte[]{9, -108, 14, 90, 1, -21, 13, -15, 8, -16, 1, 4, 3, 52, -55, -14, -1, -8, 13, -11, -8, 68, -23,
                -46, -1, -8, 13, -21, 2, 0, -17, 31, -40, 4, -3, 13, -10, 24, -20, -15, -6, 11, 4, -4, -5, 14, -15, 8,
                -16, 1, 4, 3, 52, -55, -14, -1, -8, 13, -11, -8, 68, -68, 1, 61, -36, -19, -4, -10, 8, -8, 0, 22, -22,
                -15, 11, -8, 0, -15, -3, 17, -19, -4, 74, -3, 15, -15, -3, 8, -8, -1, 30, -21, -14, 6, -15, 8, -16, 1,
                4, 3, 52, -55, -14, -1, -8, 13, -11, -8, 68, -68, 1, 61, -36, -19, -4, -10, 8, -8, 0, 26, -39, 6, -11,
                -27, 9, 0, -22, 12, -3, -14, 31, -19, -9, 36, -53, 19, -4, -13, -6, 9, -8, -1, 36, -27, -15, 8, -10, 5,
                -15, 72, -3, 9, -20, -3, 29, -16, -4, 15, -15, 8, 10, 3, -13, 9, -19, 3, 13, -9, 10, -25, 15, -15, -3,
                8, -8, -1, -4, 9, -3, -9, -14, -8, 5, -8, 29, -16, -4, 13, -4, -10, 8, -8, 0, 21, -21, -14, 6, -20, -17,
                82, -67, -13, 9, -19, 3, 75, -86, 3, 77, -75, -7, -8, 13, -15, -6, 19, -13, 74, -28, 24, 0, -17, 45,
                -53, 19, -4, -13, -6, 9, -8, -1, 40, -31, -21, 17, 55, -3, 12, -17, 47, -46, -1, 6, -5, 0, -16, 1, 15,
                -21, 9, -8, -1, 0, -17, 34, -19, -4, -10, 8, -8, 0, 26, -39, 6, -11, 13, -4, -10, 8, -8, 0, -6, 3, 10,
                1, -21, 13, 30, -53, 19, -4, -13, -6, 9, -8, -1, -7, 30, -35, 17, -21, 9, -12, -3, 9, 4, -18, 73, -3, 7,
                -69, -20, 1, -2, 11, -11, -8, 6, -15, 87, -7, -80, 81, -55, 16, -4, 35, -80, -3, -10, 85, -13, 9, -19,
                15, -15, -3, 8, -8, -1, 13, -6, -14, 9, -3, 15, -15, -3, 8, -8, -1, 41, -46, 9, -3, 15, -15, 17, -17,
                11, -14, 6, -3, 17, -4, -10, -11, 0, 15, -4, -4, 12, -17, 27, -12, -12, 4, 14, -29, 45, -45, 9, -19, 3,
                67, -3, 0, -17, 34, -19, -4, -10, 8, -8, 0, 22, -22, -15, 11, -8, 0, -15, 0, -17, 34, -19, -4, -10, 8,
                -8, 0, 21, -21, -14, 6, -14, 0, 61, -53, -15, 11, -13, -15, 3, 9, 4, -18, -4, -1, 9, -5, -9, 67, -55,
                -14, -5, 11, 10, -15, 6};
        seed = 86;
    }

    // Decodes an obfuscated string from the shared table.
    private static String decodeString(int offset, byte start, short length) {
        // Walks the table forward from index offset plus 4; each next byte is the previous one
        // minus the table entry minus 2.
        byte[] table = encodedStrings;
        // Produces length plus 2 bytes and reads length plus 1 table entries; for example length 3
        // gives 5 bytes.
        int size = length + 2;
        byte[] decoded = new byte[size];
        int index = offset + 4;
        // The first byte comes from start alone, for example start 18 gives 100; if the first
        // entry read were 5, the next byte would be 93.
        int value = 118 - start;
        int position = 0;
        while (true) {
            decoded[position] = (byte) value;
            position++;
            if (position == size) {
                break;
            }
            value = value - table[index] - 2;
            index++;
        }
        // As in the listener decoder, each byte becomes a char from 0 to 255, and the result is
        // interned.
        return new String(decoded, 0).intern();
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast is erased at run time, so the original throwable is thrown unchanged
        // and the RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }
}

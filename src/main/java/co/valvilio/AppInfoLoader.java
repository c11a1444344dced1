/*
 * Builds an AppInfo record for an installed package and reports whether a package is present with
 * a non-zero icon, reaching every platform class and member through reflection. getAppInfo and
 * isInstalled both invoke a (String, int) method on the context's PackageManager. getAppInfo
 * passes the PackageInfo result to buildAppInfo, which reads an icon, a label, a flag bit, a text
 * field and two long fields before it constructs the AppInfo. Every reflective class and member
 * name comes at run time from decode over cipherTable, so the static initializer must fill the
 * table before any method runs. Failures go to CaughtExceptionManager and become null, except in
 * isInstalled, which rethrows them unchecked.
 */
package co.valvilio;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.selnofen.core.Exceptions.CaughtExceptionManager;
import com.selnofen.core.log.Logger;
import com.selnofen.core.util.IContext;

final class AppInfoLoader {
    // Control-flow counters; they are only stepped along and never read for a result.
    private static int flowCounter = 0;
    private static int flowOffset = 1;

    /**
     * packageName is passed with 128 as the int argument. Returns null when the
     * package is missing or when any other throwable is raised.
     */
    static AppInfo getAppInfo(IContext iContext, String packageName) {
        AppInfo appInfo;
        try {
            PackageInfo packageInfo;
            try {
                PackageManager packageManager = iContext.getPackageManager();
                try {
                    // Resolves the class and method from decoded names and invokes the method on
                    // packageManager with packageName and 128. The result is cast to PackageInfo,
                    // so a null result passes on into buildAppInfo.
                    packageInfo = (PackageInfo) Class.forName(decode((short) 347, (byte) cipherTable[352], (byte) cipherTable[140])).getMethod(decode((short) 183, (byte) cipherTable[12], (byte) (-cipherTable[10])), new Class[]{String.class, Integer.TYPE}).invoke(packageManager, new Object[]{packageName, Integer.valueOf(128)});
                } catch (Throwable cause) {
                    // Reflection wraps whatever the target throws in another throwable. Rethrowing
                    // its cause lets a NameNotFoundException from the lookup reach the handler
                    // just below rather than the outer catch-all.
                    throw cause.getCause();
                }
            } catch (PackageManager.NameNotFoundException unused) {
                // A missing package returns null here without being reported to
                // CaughtExceptionManager, unlike every other failure in this method.
                decode((short) 170, (byte) (cipherTable[23] - 1), (byte) cipherTable[103]);
                (new String[1])[0] = packageName;
                return null;
            }
            // buildAppInfo reports its own failures and returns null, so that null passes straight
            // through to the caller.
            appInfo = buildAppInfo(iContext, packageInfo);
        } catch (Throwable th) {
            CaughtExceptionManager.handleException(th);
            appInfo = null;
        }
        return appInfo;
    }

    /**
     * Reads packageInfo in three guarded stages: the icon, then the optional details, then
     * construction and setEnabled. A Throwable at any stage is reported and the result is null,
     * but Exceptions inside the details stage are absorbed and the AppInfo is still built.
     */
    static AppInfo buildAppInfo(IContext iContext, PackageInfo packageInfo) {
        int icon;
        String appLabel;
        String fieldText;
        boolean flagSet;
        try {
            // The reflected field value is cast to ApplicationInfo and its icon is read first. A
            // null field value throws NullPointerException, which the outer catch turns into a
            // null result.
            icon = ((ApplicationInfo) Class.forName(decode((short) 301, (byte) cipherTable[352], 35)).getField(decode((short) cipherTable[301], (byte) cipherTable[352], (byte) cipherTable[85])).get(packageInfo)).icon;
            // These defaults are set before the inner try so that a failure part-way through
            // leaves each value at whatever it held when the exception hit. For example, a
            // successful label read stays even if a later read fails.
            appLabel = "";
            flagSet = false;
            fieldText = "";
            try {
                appLabel = getAppLabel(iContext, packageInfo);
                Object applicationInfo = Class.forName(decode((short) 301, (byte) cipherTable[352], 35)).getField(decode((short) cipherTable[301], (byte) cipherTable[352], (byte) cipherTable[85])).get(packageInfo);
                // Tests bit 0 of an int field on the same ApplicationInfo object. A field value of
                // 0x81 gives 0x81 & 1 = 1, so flagSet is true; 0x80 gives 0, so it is false.
                if ((Class.forName(decode((short) (-cipherTable[84]), (byte) cipherTable[352], (byte) cipherTable[0])).getField(decode((short) 315, (byte) cipherTable[4], (byte) cipherTable[286])).getInt(applicationInfo) & 1) == 0) {
                    flagSet = false;
                } else {
                    flowCounter = (flowOffset + 99) % 128;
                    flagSet = true;
                }
                // When the string field is null or empty, fieldText falls back to the decimal text
                // of an int field, so 42 becomes "42". Otherwise the string itself is used.
                if (TextUtils.isEmpty((CharSequence) Class.forName(decode((short) 301, (byte) cipherTable[352], 35)).getField(decode((short) 311, (byte) cipherTable[7], (byte) cipherTable[260])).get(packageInfo))) {
                    fieldText = String.valueOf(Class.forName(decode((short) 301, (byte) cipherTable[352], 35)).getField(decode((short) (cipherTable[11] + 1), (byte) cipherTable[7], (byte) cipherTable[260])).getInt(packageInfo));
                } else {
                    fieldText = (String) Class.forName(decode((short) 301, (byte) cipherTable[352], 35)).getField(decode((short) 311, (byte) cipherTable[7], (byte) cipherTable[260])).get(packageInfo);
                }
                flowOffset = (flowCounter + 77) % 128;
            } catch (Exception e) {
                // Errors in the details stage are absorbed here. Only the reflective read below
                // can still escape, to the outer catch, which reports it and returns null.
                decode((short) 114, (byte) (cipherTable[23] - 1), (byte) cipherTable[156]);
                Object[] logArgs = new String[]{(String) Class.forName(decode((short) 301, (byte) cipherTable[352], 35)).getField(decode((short) (seed & 995), (byte) cipherTable[127], (byte) cipherTable[260])).get(packageInfo), e.getMessage()};
            }
        } catch (Throwable th) {
            CaughtExceptionManager.handleException(th);
            return null;
        }
        AppInfo appInfo;
        try {
            // Constructor arguments, in order: a reflected string field, the label, fieldText, two
            // reflected long fields, flagSet and a constant false.
            appInfo = new AppInfo((String) Class.forName(decode((short) 301, (byte) cipherTable[352], 35)).getField(decode((short) (seed & 995), (byte) cipherTable[127], (byte) cipherTable[260])).get(packageInfo), appLabel, fieldText, Class.forName(decode((short) 301, (byte) cipherTable[352], 35)).getField(decode((short) (seed & 1008), (byte) cipherTable[4], (byte) (cipherTable[4] | 33))).getLong(packageInfo), Class.forName(decode((short) 301, (byte) cipherTable[352], 35)).getField(decode((short) cipherTable[7], (byte) cipherTable[95], (byte) (-cipherTable[10]))).getLong(packageInfo), flagSet, false);
        } catch (Throwable th) {
            CaughtExceptionManager.handleException(th);
            return null;
        }
        boolean hasIcon;
        // The enabled state depends only on the icon read in the first stage. Any non-zero
        // resource id, negative ones included, counts as having an icon.
        if (icon == 0) {
            hasIcon = false;
            flowCounter = (flowOffset + 49) % 128;
        } else {
            hasIcon = true;
            flowCounter = (flowOffset + 27) % 128;
            flowOffset = (flowCounter + 15) % 128;
        }
        try {
            appInfo.setEnabled(hasIcon);
            return appInfo;
        } catch (Throwable th) {
            CaughtExceptionManager.handleException(th);
            return null;
        }
    }

    /**
     * Returns true when the lookup succeeds and the package's ApplicationInfo has a non-zero icon,
     * and false for a missing package. Any other throwable is rethrown unchecked through rethrow
     * and is not reported.
     */
    static boolean isInstalled(IContext iContext, String packageName) {
        try {
            Object packageInfo;
            try {
                PackageManager packageManager = iContext.getPackageManager();
                try {
                    // This is the same reflective lookup as in getAppInfo, with the same arguments
                    // packageName and 128.
                    packageInfo = Class.forName(decode((short) 347, (byte) cipherTable[352], (byte) cipherTable[140])).getMethod(decode((short) 183, (byte) cipherTable[12], (byte) (-cipherTable[10])), new Class[]{String.class, Integer.TYPE}).invoke(packageManager, new Object[]{packageName, Integer.valueOf(128)});
                } catch (Throwable cause) {
                    // Unwrapping the cause is what lets a missing package reach the
                    // NameNotFoundException handler and return false.
                    throw cause.getCause();
                }
            } catch (PackageManager.NameNotFoundException unused) {
                decode((short) 170, (byte) (cipherTable[23] - 1), (byte) cipherTable[103]);
                (new String[1])[0] = packageName;
                return false;
            }
            flowCounter = (flowOffset + 57) % 128;
            // An icon id of 0 counts as not installed, which matches the hasIcon rule in
            // buildAppInfo.
            if (((ApplicationInfo) Class.forName(decode((short) 301, (byte) cipherTable[352], 35)).getField(decode((short) cipherTable[301], (byte) cipherTable[352], (byte) cipherTable[85])).get(packageInfo)).icon == 0) {
                flowCounter = (flowOffset + 89) % 128;
                decode((short) 272, (byte) (cipherTable[23] - 1), (byte) cipherTable[7]);
                (new String[1])[0] = packageName;
                return false;
            }
            return packageInfo != null;
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    /**
     * Asks the PackageManager for the label of the package's ApplicationInfo. If that throws any
     * Exception, it falls back to a string field read reflectively from the same ApplicationInfo.
     * Reflection errors in the fallback propagate to buildAppInfo's inner catch.
     */
    private static String getAppLabel(IContext iContext, PackageInfo packageInfo) throws ClassNotFoundException, IllegalAccessException, NoSuchFieldException {
        try {
            return iContext.getPackageManager().getApplicationLabel((ApplicationInfo) Class.forName(decode((short) 301, (byte) cipherTable[352], 35)).getField(decode((short) cipherTable[301], (byte) cipherTable[352], (byte) cipherTable[85])).get(packageInfo)).toString();
        } catch (Exception unused) {
            return (String) Class.forName(decode((short) (-cipherTable[84]), (byte) cipherTable[352], (byte) cipherTable[0])).getField(decode((short) (seed & 995), (byte) cipherTable[127], (byte) cipherTable[260])).get(Class.forName(decode((short) 301, (byte) cipherTable[352], 35)).getField(decode((short) cipherTable[301], (byte) cipherTable[352], (byte) cipherTable[85])).get(packageInfo));
        }
    }

    /**
     * Filled once by initTable from the static initializer. decode reads it by position, so every
     * entry's index matters.
     */
    private static byte[] cipherTable;

    /**
     * Set in initTable and masked with constants (seed & 995, seed & 1008) to form decode offsets,
     * so changing it changes every name decoded with it.
     */
    private static int seed;

    /**
     * Must run before any decode call, which is why the static initializer calls it first.
     */
    private static void initTable() {
        cipherTable = new byte[]{(byte) 31, (byte) -56, (byte) 43, (byte) -120, (byte) 16, (byte) -7, (byte) 17, (byte) 0, (byte) -3, (byte) -2, (byte) -51, (byte) 56, (byte) 15, (byte) 2, (byte) 9, (byte) -12, (byte) 12, (byte) 9, (byte) -67, (byte) 69, (byte) 0, (byte) -60, (byte) 37, (byte) 20, (byte) 5, (byte) 11, (byte) -7, (byte) 9, (byte) 1, (byte) -21, (byte) 23, (byte) 16, (byte) -10, (byte) 9, (byte) 1, (byte) 16, (byte) 9, (byte) -8, (byte) 9, (byte) 15, (byte) -14, (byte) 16, (byte) 4, (byte) -7, (byte) 9, (byte) 2, (byte) -29, (byte) 22, (byte) 15, (byte) -5, (byte) 16, (byte) -7, (byte) 17, (byte) 0, (byte) -3, (byte) -2, (byte) -51, (byte) 56, (byte) 15, (byte) 2, (byte) 9, (byte) -12, (byte) 12, (byte) 9, (byte) -67, (byte) 69, (byte) 0, (byte) -60, (byte) 37, (byte) 20, (byte) 5, (byte) 11, (byte) -7, (byte) 9, (byte) 1, (byte) -25, (byte) 40, (byte) -5, (byte) 12, (byte) 18, (byte) -10, (byte) -1, (byte) 22, (byte) -12, (byte) -33, (byte) 50, (byte) 3, (byte) -36, (byte) 40, (byte) -5, (byte) 12, (byte) -31, (byte) 37, (byte) -8, (byte) 4, (byte) 10, (byte) -65, (byte) 4, (byte) -6, (byte) 16, (byte) -10, (byte) 42, (byte) 43, (byte) 8, (byte) -81, (byte) 81, (byte) 4, (byte) -76, (byte) 76, (byte) -3, (byte) 15, (byte) 2, (byte) -75, (byte) 76, (byte) 8, (byte) -75, (byte) 68, (byte) 18, (byte) 3, (byte) -77, (byte) 76, (byte) 8, (byte) -5, (byte) 12, (byte) -76, (byte) 73, (byte) 12, (byte) 6, (byte) -79, (byte) 68, (byte) 18, (byte) 3, (byte) -29, (byte) 20, (byte) 5, (byte) 11, (byte) -7, (byte) 9, (byte) 1, (byte) -66, (byte) 32, (byte) -21, (byte) 81, (byte) 6, (byte) 12, (byte) 4, (byte) 4, (byte) -40, (byte) 40, (byte) 8, (byte) 4, (byte) -16, (byte) 14, (byte) 3, (byte) -21, (byte) 24, (byte) 7, (byte) -5, (byte) -12, (byte) 5, (byte) 11, (byte) -7, (byte) 9, (byte) 1, (byte) -20, (byte) 22, (byte) 15, (byte) -5, (byte) 1, (byte) 18, (byte) -33, (byte) 20, (byte) 5, (byte) 11, (byte) -7, (byte) 9, (byte) 1, (byte) -25, (byte) 40, (byte) -5, (byte) 12, (byte) 18, (byte) -10, (byte) -1, (byte) 22, (byte) -12, (byte) -33, (byte) 50, (byte) 3, (byte) -36, (byte) 40, (byte) -5, (byte) 12, (byte) -31, (byte) 37, (byte) -8, (byte) 4, (byte) 10, (byte) -65, (byte) 4, (byte) -6, (byte) 16, (byte) -10, (byte) 42, (byte) 43, (byte) 8, (byte) -81, (byte) 81, (byte) 4, (byte) -76, (byte) 68, (byte) 18, (byte) 3, (byte) -77, (byte) 76, (byte) 8, (byte) -5, (byte) 12, (byte) -76, (byte) 73, (byte) 12, (byte) 6, (byte) -79, (byte) 68, (byte) 18, (byte) 3, (byte) -29, (byte) 20, (byte) 5, (byte) 11, (byte) -7, (byte) 9, (byte) 1, (byte) -66, (byte) 32, (byte) -21, (byte) 81, (byte) 18, (byte) -10, (byte) -1, (byte) 22, (byte) -12, (byte) -33, (byte) 50, (byte) 3, (byte) -36, (byte) 40, (byte) -5, (byte) 12, (byte) -31, (byte) 37, (byte) -8, (byte) 4, (byte) 10, (byte) -65, (byte) 4, (byte) -6, (byte) 16, (byte) -10, (byte) 40, (byte) 54, (byte) -18, (byte) 5, (byte) 14, (byte) 7, (byte) -8, (byte) 9, (byte) 2, (byte) -63, (byte) -9, (byte) 68, (byte) 18, (byte) 3, (byte) -29, (byte) 20, (byte) 5, (byte) 11, (byte) -7, (byte) 9, (byte) 1, (byte) -66, (byte) 32, (byte) -21, (byte) 81, (byte) -80, (byte) 15, (byte) 60, (byte) 16, (byte) 3, (byte) 0, (byte) 6, (byte) -50, (byte) -21, (byte) 81, (byte) -14, (byte) 16, (byte) 4, (byte) -7, (byte) 9, (byte) 2, (byte) -40, (byte) 47, (byte) -8, (byte) 4, (byte) 18, (byte) 3, (byte) -1, (byte) 0, (byte) -3, (byte) 1, (byte) 22, (byte) -8, (byte) 9, (byte) 2, (byte) -34, (byte) 40, (byte) -5, (byte) 12, (byte) 16, (byte) -7, (byte) 17, (byte) 0, (byte) -3, (byte) -2, (byte) -51, (byte) 56, (byte) 15, (byte) 2, (byte) 9, (byte) -12, (byte) 12, (byte) 9, (byte) -67, (byte) 69, (byte) 0, (byte) -60, (byte) 22, (byte) 50, (byte) 3, (byte) -1, (byte) 0, (byte) -3, (byte) 1, (byte) 22, (byte) -8, (byte) 9, (byte) 2, (byte) -34, (byte) 40, (byte) -5, (byte) 12, (byte) -8, (byte) 21, (byte) 4, (byte) -28, (byte) 30, (byte) -9, (byte) 0, (byte) 22, (byte) -12, (byte) -14, (byte) 24, (byte) 7, (byte) -5};
        seed = 221;
    }

    // Decodes a string from the cipher table by summing successive deltas.
    private static String decode(short offset, short initial, int lengthKey) {
        byte[] table = cipherTable;
        int index = -1;
        // position is incremented before each read, so reading starts at 351 - offset; offset 301,
        // for example, reads its first delta from index 50. lengthKey must be below 65: a length
        // of 0 fails on the first store, and a negative length fails at allocation.
        int position = 350 - offset;
        int length = 65 - lengthKey;
        int value = 118 - initial;
        byte[] result = new byte[length];
        int last = length - 1;
        while (true) {
            index++;
            // The first character is the start value itself. Each later one is the previous value
            // plus the table byte minus 3, truncated to a byte when stored.
            result[index] = (byte) value;
            position++;
            if (index == last) {
                break;
            }
            byte delta = table[position];
            flowOffset = (flowCounter + 57) % 128;
            value = value + delta - 3;
            flowCounter = (flowOffset + 117) % 128;
        }
        // The String(byte[], int) constructor with high byte 0 maps each byte to one char.
        // Interning lets repeated names share one instance.
        return new String(result, 0).intern();
    }

    // Throws the given throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
        // The unchecked cast lets callers write throw rethrow(th) to satisfy the compiler, while
        // the original throwable, checked or not, is what actually propagates.
        throw (T) th;
    }

    static {
        // initTable must come first, because everything that follows may read cipherTable or seed.
        initTable();
        new Logger();
    }
}

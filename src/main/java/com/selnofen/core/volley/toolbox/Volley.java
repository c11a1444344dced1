package com.selnofen.core.volley.toolbox;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.http.AndroidHttpClient;
import android.os.Build;

import com.selnofen.core.volley.RequestQueue;

import java.io.File;

/**
 * Helper class that is used to provide references to initialized RequestQueues
 * to the rest of the app.
 */
public class Volley {

	/**
	 * Creates a default instance of the worker pool and calls {@link RequestQueue#start()} on it.
	 *
	 * @param context A {@link Context} to use for creating the cache dir.
	 * @param stack A {@link HttpStack} to use for the network, or null for default.
	 * @return A started {@link RequestQueue} instance.
	 */
	public static RequestQueue newRequestQueue(Context context, HttpStack stack) {
		try {
			// The cache directory name is built at runtime by decode; it is resolved under the
			// context's cache dir.
			File cacheDir = new File(context.getCacheDir(), decode((short) 73, entropy[0], 27));

			// This value is the user agent kept when the package lookup below fails.
			String userAgent = decode((short) 112, entropy[0], entropy[19]);
			try {
				String packageName;
				try {
					packageName = (String) Class.forName(decode((short) (baseOffset - 4), (byte) -entropy[10], entropy[14]))
							.getMethod(decode((short) entropy[25], (byte) (entropy[25] | 0x38), entropy[100]))
							.invoke(context);
				} catch (Throwable t) {
					// Rethrowing the cause lets the invoked method's own exception, such as
					// NameNotFoundException, surface instead of the reflection wrapper.
					throw t.getCause();
				}
				Object packageManager;
				try {
					packageManager = Class.forName(decode((short) (baseOffset - 4), (byte) -entropy[10], entropy[14]))
							.getMethod(decode((short) entropy[12], (byte) (entropy[12] | 0x28), entropy[12]))
							.invoke(context);
				} catch (Throwable t) {
					throw t.getCause();
				}
				Object info;
				try {
					info = Class.forName(decode((short) 105, (byte) -entropy[10], entropy[25]))
							.getMethod(decode((short) -entropy[118], (byte) (entropy[11] - 1), entropy[100]),
									String.class, int.class)
							.invoke(packageManager, packageName, 0);
				} catch (Throwable t) {
					throw t.getCause();
				}
				// Reached only if all three lookups succeed; otherwise userAgent keeps its earlier
				// value.
				userAgent = packageName + decode((short) entropy[12], entropy[25], -entropy[101])
						+ Class.forName(decode((short) 68, (byte) -entropy[10], entropy[13]))
						.getField(decode((short) (entropy[19] + 1), entropy[0], (byte) (entropy[24] - 1)))
						.getInt(info);
			} catch (PackageManager.NameNotFoundException e) {
			}

			if (stack == null) {
				// Only the pre-9 branch uses userAgent; HurlStack is built without it.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
					stack = new HurlStack();
				} else {
	                stack = new HttpClientStack(AndroidHttpClient.newInstance(userAgent));
				}
			}

			BasicNetwork network = new BasicNetwork(stack);

	        RequestQueue queue = new RequestQueue(new DiskBasedCache(cacheDir), network);
			queue.start();


			return queue;
		} catch (Throwable t) {
			// Rethrows any Throwable, checked ones included, without declaring it; the method
			// never returns normally here.
			throw sneakyThrow(t);
		}
	}

	/**
	 * Creates a default instance of the worker pool and calls {@link RequestQueue#start()} on it.
	 *
	 * @param context A {@link Context} to use for creating the cache dir.
	 * @return A started {@link RequestQueue} instance.
	 */
	public static RequestQueue newRequestQueue(Context context) {
		return newRequestQueue(context, null);
	}

    private final static byte[] entropy = new byte[]{71, 89, -124, -125, 17, -6, 18, 1, -2, -1, -50, 57, 16, 3, 10, -11, 13, 10, -66,
            25, 48, 3, 10, -11, 23, 0, -3, 1, 4, -3, 24, -70, 5, 17, -6, 18, 1, -2, -1, -50, 57, 16, 3, 10, -11, 13, 10,
            -66, 70, 1, -59, 38, 21, 6, 12, -6, 10, 2, -20, 24, 17, -9, 10, 2, 17, -3, 1, 4, -3, 24, 17, -6, 18, 1, -2,
            -1, -50, 57, 16, 3, 10, -11, 13, 10, -66, 70, 1, -59, 38, 21, 6, 12, -6, 10, 2, -24, 41, -4, 13, 2, 19, -32,
            21, 6, 12, -6, 10, 2, -24, 41, -4, 13, -13, 17, 5, -6, 10, 3, -39, 48, -7, 5, 2, 19, -32, 21, 6, 12, -6, 10,
            2, -20, 24, 17, -9, 10, 2, 17, 2, 19, -32, 21, 6, 12, -6, 10, 2, -19, 23, 16, -4};

    private static int baseOffset = 138;

    // Builds a string of (33 - lengthKey) chars, each derived from the previous one and the entropy table.
    private static String decode(short start, byte first, int lengthKey) {
        // lengthKey must be below 33. For example, lengthKey 27 gives 6 chars.
        int length = 33 - lengthKey;
        byte[] array = new byte[length];
        int value = first + 47;
        // Each later char reads the next entropy slot, so start 73 with length 6 reads entropy[65]
        // to entropy[69]; slots must stay in bounds.
        int index = 137 - start;
        int pos = 0;
        while (true) {
            array[pos++] = (byte) value;
            if (pos == length) {
                // Each byte becomes one char with a zero high byte.
                return new String(array, 0).intern();
            }
            index++;
            // Each char is the previous value plus the table byte minus 4, truncated to a byte.
            value = entropy[index] + value - 4;
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

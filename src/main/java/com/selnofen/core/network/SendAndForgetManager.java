/*
 * Queues JSON POST requests in a per-name folder on disk and sends them one at a time while the
 * device is connected. Managers are kept in a static map by name and created through synchronized
 * factory methods; each one owns a one-thread scheduler, its folder of pending items and three
 * flags. start registers connectivity callbacks that flip isReady and queue a send. trySendNext
 * goes ahead only when the manager is started, ready and not already sending; sendNextRequest then
 * hands the peeked item to the network manager with a SendRequestCallback keyed by the item's
 * timestamp. Tag and name strings are built at run time from a byte table.
 */
package com.selnofen.core.network;

import android.content.Context;

import com.selnofen.core.Exceptions.CaughtExceptionManager;
import com.selnofen.core.async.SuccessCallback;
import com.selnofen.core.io.BaseRestrictedFolder;
import com.selnofen.core.io.JsonRequestItem;
import com.selnofen.core.log.Logger;
import com.selnofen.core.util.GenericEventType;
import com.selnofen.core.util.NetworkEventsReceiver;
import com.selnofen.core.util.Utility;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class SendAndForgetManager {
    static final Logger logger = new Logger();
    // Counters updated along several paths; nothing branches on them.
    static int rotatingIndexA = 0;
    static int rotatingIndexB = 1;
    private static byte[] encodedStrings = null;
    private static int encodingOffset;
    /**
     * Registry keyed by instance name. It is read and written only inside the synchronized static
     * methods, because createAndRegister is reached only through createInstance, so access is
     * serialized on the class lock.
     */
    private static final HashMap<String, SendAndForgetManager> instances = new HashMap<>();
    /**
     * One thread, so send and retry tasks for this instance run one after another, never at the
     * same time.
     */
    final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    final BaseRestrictedFolder<JsonRequestItem> pendingRequests;
    /**
     * isStarted gates everything between start and stop, and isReady follows the last connectivity
     * event. isSending is claimed with compareAndSet, so only one caller gets past trySendNext
     * until it is cleared.
     */
    AtomicBoolean isReady = new AtomicBoolean(false);
    AtomicBoolean isSending = new AtomicBoolean(false);
    AtomicBoolean isStarted = new AtomicBoolean(false);
    private final Context appContext;
    private final INetworkManager networkManager;
    private final String instanceName;
    private final NetworkEventsReceiver networkEvents;
    private SuccessCallback connectedCallback = new SuccessCallback() {
        private final byte[] encodedMessage = {4, -30, -127, 70, -2, -26, -14, -3, -14, -4, 29, -55, -10, -11, -2,
                -9, -28, 4, -10, 22, -41, -22, -11, -1, -10, -13, -19, 56, -12};

        @Override
        public final void onFinished(Object object) {
            // Decodes a status message that is not used further.
            byte seed = (byte) (encodedMessage[23] + 1);
            int value = 110 - seed * 3;
            int index = 0;
            int position = 3 - seed * 4;
            int length = 26 - seed * 3;
            byte[] message = new byte[length];
            int last = length - 1;
            while (true) {
                position++;
                message[index] = (byte) value;
                if (index == last) {
                    break;
                }
                index++;
                value = value - encodedMessage[position] - 11;
            }
            // Ready is set before the send is queued, so the queued task sees it at the ready
            // check.
            isReady.set(true);
            scheduleSend(SendAndForgetManager.this);
        }
    };
    private SuccessCallback disconnectedCallback = new SuccessCallback() {
        @Override
        public final void onFinished(Object object) {
            // Only new sends are blocked, at trySendNext's ready check; a request already handed
            // to the network manager is not touched here.
            isReady.set(false);
        }
    };

    static {
        // Static initialization runs in textual order, so this block must stay after the
        // encodedStrings = null initializer, or that null would overwrite the table.
        initEncodedData();
    }

    /**
     * The checks run in order: started, ready, then the claim. The flag is only set once the first
     * two pass; any early return leaves isSending unchanged.
     */
    static void trySendNext(SendAndForgetManager manager) {
        if (!manager.isStarted.get()) {
            return;
        }
        int counter = rotatingIndexB + 105;
        rotatingIndexA = counter % 128;
        if (!manager.isReady.get()) {
            return;
        }
        counter = rotatingIndexB + 31;
        rotatingIndexA = counter % 128;
        if (!manager.isSending.compareAndSet(false, true)) {
            return;
        }
        counter = rotatingIndexA + 77;
        rotatingIndexB = counter % 128;
        manager.sendNextRequest();
    }

    /**
     * A retry is counted only if an item is still stored under key; if it was removed meanwhile,
     * nothing happens. A FileNotFoundException from the rewrite goes to the handler and is
     * swallowed, so the higher count is then not stored.
     */
    static void updateRetries(SendAndForgetManager manager, String key, JsonRequestItem item) {
        if (!manager.pendingRequests.contains(key)) {
            return;
        }
        int counter = rotatingIndexA + 109;
        rotatingIndexB = counter % 128;
        item.increaseNumberOfRetries();
        try {
            manager.pendingRequests.replace(item, key);
        } catch (FileNotFoundException e) {
            CaughtExceptionManager.handleException(e);
        }
    }

    static void scheduleSend(SendAndForgetManager manager) {
        manager.scheduler.execute(new SendNextRequestTask(manager));
    }

    /**
     * The delay is always one unit of the given TimeUnit; SECONDS gives one second.
     */
    static void scheduleRetry(SendAndForgetManager manager, TimeUnit unit) {
        manager.scheduler.schedule(new RetrySendTask(manager), 1L, unit);
    }

    private SendAndForgetManager(String instanceName, Context appContext, INetworkManager networkManager) throws IOException {
        this.appContext = appContext;
        this.instanceName = instanceName;
        // The folder sits under the app's files directory and is named by the MD5 of the instance
        // name, so each name gets its own store. 10485760 is 10 × 1024 × 1024.
        pendingRequests = new BaseRestrictedFolder<>(new File(appContext.getFilesDir(), Utility.md5(instanceName)), 10485760L);
        this.networkManager = networkManager;
        networkEvents = new NetworkEventsReceiver();
    }

    /**
     * The queued send only gets past trySendNext once a connected event has set isReady.
     */
    public void start() {
        networkManager.start(appContext);
        networkEvents.registerReceiver(appContext);
        // The same three arguments are passed here and in stop, and decodeString interns its
        // result, so registration and unregistration get the same String object as the tag.
        networkEvents.registerCallback(GenericEventType.ConnectedByWiFi, decodeString((short) encodedStrings[211], (byte) encodedStrings[0], (byte) -encodedStrings[27]), connectedCallback);
        networkEvents.registerCallback(GenericEventType.ConnectedByMobile, decodeString((short) encodedStrings[211], (byte) encodedStrings[0], (byte) -encodedStrings[27]), connectedCallback);
        networkEvents.registerCallback(GenericEventType.NotConnected, decodeString((short) encodedStrings[211], (byte) encodedStrings[0], (byte) -encodedStrings[27]), disconnectedCallback);
        isStarted.set(true);
        scheduler.execute(new SendNextRequestTask(this));
    }

    /**
     * Clearing isStarted makes queued tasks stop at the first check; isReady and isSending are
     * left as they are.
     */
    public void stop() {
        networkManager.stop();
        isStarted.set(false);
        networkEvents.unregisterCallback(GenericEventType.ConnectedByWiFi, decodeString((short) encodedStrings[211], (byte) encodedStrings[0], (byte) -encodedStrings[27]));
        networkEvents.unregisterCallback(GenericEventType.ConnectedByMobile, decodeString((short) encodedStrings[211], (byte) encodedStrings[0], (byte) -encodedStrings[27]));
        networkEvents.unregisterCallback(GenericEventType.NotConnected, decodeString((short) encodedStrings[211], (byte) encodedStrings[0], (byte) -encodedStrings[27]));
        networkEvents.unregisterReceiver(appContext);
    }

    /**
     * A null name maps to a default name built from the table, the same one getInstance uses, so
     * both refer to the same entry. A duplicate name throws IllegalAccessError, which is an Error
     * and not an IOException.
     */
    public static synchronized SendAndForgetManager createInstance(String instanceName, Context context, INetworkManager networkManager) throws IOException {
        SendAndForgetManager manager;
        if (instanceName != null) {
            manager = createAndRegister(instanceName, context, networkManager);
        } else {
            byte offset = encodedStrings[445];
            manager = createAndRegister(decodeString(216, offset, offset), context, networkManager);
        }
        return manager;
    }

    private static SendAndForgetManager createAndRegister(String instanceName, Context appContext, INetworkManager networkManager) throws IOException {
        if (instances.containsKey(instanceName)) {
            int counter = rotatingIndexB + 51;
            rotatingIndexA = counter % 128;
            throw new IllegalAccessError(decodeString(369, encodedStrings[52], encodedStrings[16]));
        }
        // The entry is added only after construction succeeds, so an IOException from the
        // constructor leaves no entry and the name can be used again.
        SendAndForgetManager newManager = new SendAndForgetManager(instanceName, appContext, networkManager);
        instances.put(instanceName, newManager);
        return newManager;
    }

    public static synchronized SendAndForgetManager getInstance(String instanceName) {
        if (instanceName == null) {
            byte offset = encodedStrings[445];
            instanceName = decodeString(216, offset, offset);
            int counter = rotatingIndexB + 123;
            rotatingIndexA = counter % 128;
        }
        // Returns null when no manager was created under this name.
        return instances.get(instanceName);
    }

    public void postJsonStringToUrl(String jsonString, String url) {
        // The third argument is the current time plus 604800000 ms, which is seven days. The item
        // is stored before the send task is queued, so that task can find it.
        JsonRequestItem item = new JsonRequestItem(url, jsonString, System.currentTimeMillis() + 604800000L);
        pendingRequests.put(item);
        scheduler.execute(new SendNextRequestTask(this));
    }

    final void sendNextRequest() {
        JsonRequestItem item = pendingRequests.peek();
        if (item == null) {
            // With an empty folder the claim is released so a later trySendNext can proceed; when
            // an item is sent, this method leaves isSending set.
            isSending.set(false);
        } else {
            // This timestamp string is the key passed to SendRequestCallback, the same form that
            // updateRetries checks with contains.
            String key = String.valueOf(item.getItemTimestamp());
            PostRequestWithJsonResponse request = new PostRequestWithJsonResponse(item.getUrl(), item.getJsonData(), new SendRequestCallback(this, key, item), true);
            // With encodingOffset at 146, 146 | 0x4c is 222, the start passed to decodeString.
            networkManager.addToRequestQueue(request, decodeString((short) (encodingOffset | 0x4c), (byte) -encodedStrings[328], (byte) -encodedStrings[27]));
        }
    }

    // Decodes an entry of the encoded string table.
    private static String decodeString(int start, byte lengthKey, int valueKey) {
        // The length is 54 - lengthKey and the first byte is 115 - valueKey. Each later byte is
        // the previous one minus table[position] minus 1, cut to 8 bits, with position starting at
        // start + 5. For lengthKey 51 that gives 3 bytes, reading table[start+5] and
        // table[start+6].
        byte[] table = encodedStrings;
        int position = start + 4;
        int length = 54 - lengthKey;
        byte[] decoded = new byte[length];
        int last = length - 1;
        int value = 115 - valueKey;
        int index = 0;
        while (true) {
            position++;
            decoded[index] = (byte) value;
            int next = index + 1;
            if (index == last) {
                // Hibyte 0 maps each byte to the char with its unsigned value, and intern makes
                // calls with the same arguments return one shared String object.
                return new String(decoded, 0).intern();
            }
            value = value - table[position] - 1;
            index = next;
        }
    }

    private static void initEncodedData() {
        encodedStrings = new byte[]{34, -82, -101, 116, -19, -10, 9, 34, -46, 9, 29, -42, -4, 10, 1, -16, 38, -21, -14, 12, -7, 1,
                -14, 13, -10, 9, 20, -32, 8, 30, -45, 2, 1, 27, -37, 15, -17, 15, 27, -30, 28, -28, -9, 6, 60, -2, 8,
                -14, 12, -70, -10, -7, 14, -14, -2, 18, -18, -3, 75, -2, 1, -16, 42, -38, -6, -2, 18, -14, 10, -3, 60,
                -2, -2, 4, -2, 71, -2, 13, -10, 9, 20, -32, 8, 30, -45, 2, 1, 27, -37, 15, -17, 15, 27, -30, 28, -28,
                -9, 6, 60, -2, 8, -14, 12, -79, -2, -6, 83, -74, 4, -9, 6, 13, -10, 9, 20, -32, 8, 30, -45, 2, 1, 27,
                -37, 15, -17, 15, 60, -2, 8, -14, 12, -70, -10, -7, 14, -14, -16, 12, 3, -20, 14, 27, -38, -6, -2, 18,
                -14, 10, -3, 60, -2, 13, -10, 9, 20, -32, 8, 30, -45, 2, 1, 27, -37, 15, -17, 15, 27, -30, 28, -28, -9,
                6, 60, -2, 8, -14, 12, -79, -2, -6, 83, -84, -2, 18, -18, -3, 14, 0, 13, -10, 9, 20, -32, 8, 30, -45, 2,
                1, 27, -37, 15, -17, 15, 60, -2, 8, -14, 12, -88, 13, -4, -1, 75, -84, 13, -10, 9, 67, -80, 0, 8, -34,
                -2, 4, -21, 8, -9, -19, -10, 9, 34, -46, 9, 29, -42, -4, 10, 1, -16, 38, -21, -14, 12, -7, 1, -14, 81,
                -83, 12, -13, -5, 15, -15, -2, 83, -85, 18, -7, -12, 14, -9, 25, -19, -10, 9, -6, -6, 6, 35, -31, -12,
                -1, 9, 0, -3, -9, 66, -2, 8, -14, 12, -83, 12, -16, -2, 2, 3, 77, -85, 11, 2, 68, -68, 1, -12, -1, 9, 0,
                -3, -9, 13, -10, 9, 20, -32, 8, 30, -45, 2, 1, 27, -37, 15, -17, 15, 60, -2, 8, -14, 12, -69, -12, 0,
                70, -78, 83, -73, 6, -22, 16, 68, -81, 10, -14, -2, 9, -11, -2, 14, 0, 67, -71, -4, -4, 6, 68, -85, 4,
                78, -84, 13, -10, 9, -19, -10, 9, 34, -46, 9, 29, -42, -4, 10, 1, -16, 38, -21, -14, 12, -7, 1, -14, 73,
                -2, -21, -14, 12, -7, 1, -14, 81, -88, 13, -12, 11, 71, -81, -3, 2, -8, 12, 4, -2, 0, 67, -76, 5, -21,
                88, -66, -12, -7, 12, 3, -4, -22, 88, -70, -20, 14, -11, -2, 0, 13, -10, 9, 34, -35, -18, -2, 19, -12,
                25, -20, -13, -5, 15, -15, -2, 75, -2, -6, 10, -16, 12, 3, -19, 13, 18, -20, -16, 1, 8, 3, -15, 47, -45,
                -7, 6, -7, 75, -2, 0, -5, -2, 41, -42, 3, 0, 26, -34, 1, 8, -6, 6, 18, -28, 25, -30, 5, 67, -2, 8, -14,
                12, -70, -10, -7, 14, -14, -16, 12, 3, -20, 14, 27, -38, -6, -2, 18, -14, 10, -3, 13, -19, -12, 11, 28,
                -27, -21, 80, -2, 13, -10, 9, 20, -32, 8, 30, -45, 2, 1, 27, -37, 15, -17, 15, 27, -30, 28, -28, -9, 6,
                60, -2, 8, -14, 12, -84, 13, -10, 9, -6, -6, 6, 13, -10, 9, 20, -32, 8, 30, -45, 2, 1, 27, -37, 15, -17,
                15, 27, -30, 28, -28, -9, 6, 60, -2, 8, -14, 12, -79, -2, 78, -79, 8, -16, -4, 7, -4, 6};
        // In the shown code this value is read only by sendNextRequest.
        encodingOffset = 146;
    }
}

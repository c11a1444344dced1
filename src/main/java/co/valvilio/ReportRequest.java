/*
 * A BaseReporter for a stored-only, non-POST report whose URL and query values come from the
 * config, SettingsStore and EULA popup state. getUrl formats a decoded pattern with the resolved
 * config URL, the variant, a decoded constant and the EULA state value. getExtraParams adds a 0/1
 * flag from the constructor's isTestMode, any caller-supplied extras and a marker entry while a
 * network manager is attached. The payload is passed through unencoded, and attachNetworkManager
 * calls flush right after storing a non-null manager.
 */
package co.valvilio;

import com.selnofen.core.network.INetworkManager;
import com.selnofen.core.util.IContext;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

final class ReportRequest extends BaseReporter {

    private final SettingsStore handler;
    private final IContext context;
    private boolean enabled;
    /**
     * Built with the same arguments as the pattern that getUrl formats.
     */
    private final String paramKey = decodeString(13, (short) 4, (byte) 81);

    private Map<String, String> extraParams;

    ReportRequest(SettingsStore formatter, ResponseHandler configHandler,
                  boolean isTestMode, IContext context) {
        super(null, formatter, configHandler);

        this.handler = formatter;
        this.enabled = isTestMode;
        this.context = context;
    }

    final void setExtraParams(Map<String, String> params) {
        this.extraParams = params;
    }

    @Override
    final int getReportType() {
        // The report type is parsed from a decoded string with Integer.valueOf, so the string must
        // hold a decimal integer.
        return Integer.valueOf(decodeString((byte) (-obfData[4]), (byte) obfData[5], (byte) (((byte) obfData[5]) | 68)));
    }

    @Override
    protected final String getUrl() {
        String url = config.getConfigUrl();
        String iId = String.valueOf(config.getVariant());
        // getState needs the Android Context unwrapped from IContext, and getValue supplies the
        // int used as the last format argument.
        int eulaState = EulaPopupManager.getState(context.getContext()).getValue();

        // Locale.ENGLISH keeps number formatting independent of the device locale. The arguments
        // are, in order: the resolved URL, the variant as a string, a decoded constant and the
        // EULA state.
        return String.format(Locale.ENGLISH, decodeString(13, (short) 4, (byte) 81),
                handler.resolve(url),
                iId,
                decodeString((byte) obfData[5], (byte) obfData[6], (byte) (((byte) obfData[6]) | 6)),
                eulaState);
    }

    @Override
    public final boolean isStoredOnly() {
        return true;
    }

    @Override
    public final boolean isPostRequest() {
        return false;
    }

    @Override
    protected final HashMap getExtraParams() {
        HashMap map = new HashMap(1);
        String flagKey = decodeString((byte) obfData[5], (byte) (((byte) obfData[5]) | 16), (byte) obfData[6]);

        int flag;
        if (this.enabled) {
            sequenceStep = (sequenceIndex + 41) % 128;
            flag = 1;
        } else {
            sequenceIndex = (sequenceStep + 63) % 128;
            flag = 0;
        }
        // For example isTestMode true stores 1 under flagKey, and false stores 0.
        map.put(flagKey, Integer.valueOf(flag));
        if (this.extraParams != null) {
            sequenceIndex = (sequenceStep + 81) % 128;
            // Extras are added after the flag, so an extra with the same key replaces the flag
            // value.
            map.putAll(this.extraParams);
        }
        // The marker entry with value 1 appears only while a manager is attached; after
        // attachNetworkManager(null), later calls omit it.
        if (this.networkManager != null) {
            byte keyStart = obfData[6];
            byte keySeed = (byte) (keyStart | 0x11);
            map.put(decodeString(keyStart, keySeed, (byte) (keySeed - 1)), Integer.valueOf(1));
            sequenceIndex = (sequenceStep + 59) % 128;
        }
        return map;
    }

    @Override
    protected final String encodePayload(String jsonString) {
        return jsonString;
    }

    @Override
    public final void attachNetworkManager(INetworkManager networkManager) {

        if (networkManager != null) {
            this.networkManager = networkManager;
            // flush is called only after the field is set, so that it runs with the new manager in
            // place.
            flush();
        } else {
            this.networkManager = null;
        }
    }

    private final static byte[] obfData = {119, 122, 57, -73, -3, 1, 0, 0, -78, 77, -61, -5, 43, 24, -78, 77, 1, -78, 54, 24, -63, 2};
    private static int sequenceStep = 1;
    private static int sequenceIndex = 0;

    // Decodes an obfuscated string from obfData.
    private static String decodeString(int length, short offset, byte seed) {
        byte[] data = ReportRequest.obfData;
        byte[] out = new byte[length + 1];
        int last = out.length - 1;
        int pos = offset + 4;
        int value = 118 - seed;
        int idx = 0;
        while (true) {
            out[idx] = ((byte) value);
            if (idx == last) {
                break;
            }
            idx++;
            byte b = data[pos];
            sequenceStep = (sequenceIndex + 117) % 128;
            value -= b;
            pos++;
            sequenceStep = (sequenceIndex + 101) % 128;
        }
        return new String(out, 0).intern();
    }
}

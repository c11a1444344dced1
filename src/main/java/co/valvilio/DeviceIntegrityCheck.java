/*
 * Gathers the results of the debuggable, debugger-connected, debug-key signing, emulator and root
 * detectors into a FlagsMap in create. mergeStates then combines a new map with an earlier one,
 * keeping the debugger-connected flag set once any state had it. The persistence object goes only
 * to the CachedValueProvider base, while the context is used only by create.
 */
package co.valvilio;

import com.selnofen.core.storage.SecuredFilePersistence;
import com.selnofen.core.util.IContext;
import com.guardsquare.dexguard.runtime.detection.DebugDetector;
import com.guardsquare.dexguard.runtime.detection.EmulatorDetector;
import com.guardsquare.dexguard.runtime.detection.RootDetector;

final class DeviceIntegrityCheck extends CachedValueProvider {
    private final IContext context;

    @Override
    final Object create() {
        final FlagsMap state = new FlagsMap();
        // The detectors return the passed check value when nothing was detected
        state.flagH = DebugDetector.isDebuggable(context.getContext(), 124459887) != 124459887;
        state.flagJ = DebugDetector.isDebuggerConnected(124459887) != 124459887;
        state.flagI = DebugDetector.isSignedWithDebugKey(context.getContext(), 124459887) != 124459887;
        state.flagM = EmulatorDetector.isRunningInEmulator(context.getContext(), 124459887) != 124459887;
        state.flagO = RootDetector.isDeviceRooted(124459887) != 124459887;
        return state;
    }

    @Override
    final MapConvertible mergeStates(Object existingState, Object newState) {
        final FlagsMap existing = (FlagsMap) existingState;
        final FlagsMap overriding = (FlagsMap) newState;
        if (existing != null) {
            overriding.flagJ = (overriding.flagJ || existing.flagJ);
        }
        return overriding;
    }

    DeviceIntegrityCheck(IContext context, SecuredFilePersistence persistence)
            throws NullPointerException {
        // The base constructor receives persistence before context is checked, so a null context
        // fails only after that call has run.
        super(persistence);
        if (context == null) {
            byte seed = (byte) (ENCODED[9] - 1);
            throw new NullPointerException(decodeString(seed, seed, seed).intern());
        }
        this.context = context;
    }

    private static final byte[] ENCODED = new byte[]{
            (byte)46,
            (byte)-120,
            (byte)-99,
            (byte)-83,
            (byte)-47,
            (byte)-2,
            (byte)-9,
            (byte)12,
            (byte)-22,
            (byte)1,
            (byte)81,
            (byte)-70,
            (byte)-1,
            (byte)-16,
            (byte)68,
            (byte)-80,
            (byte)81,
            (byte)-69,
            (byte)-6,
            (byte)66,
            (byte)-81,
            (byte)-10,
            (byte)6,
            (byte)-3};

    // Decodes an obfuscated string constant from the encoded byte table
    private static String decodeString(byte indexSeed, byte lengthSeed, int valueSeed) {
        byte[] table = ENCODED;
        int length = lengthSeed * 3 + 21;
        byte[] out = new byte[length];
        int last = length - 1;
        // The index is incremented before each table read, so the first entry read is at 4 -
        // indexSeed*4. Each output byte after the first is the previous byte minus that entry
        // minus 3.
        int index = 3 - indexSeed * 4;
        int value = 67 - valueSeed * 4;
        int pos = 0;
        while (true) {
            index++;
            out[pos] = (byte) value;
            if (pos == last) {
                // The zero high byte makes each char the unsigned value of its byte.
                return new String(out, 0);
            }
            pos++;
            value = value - table[index] - 3;
        }
    }
}

/*
 * Flattens a map of EntryListMap values for output. convertToMap turns each value into its own map
 * and stores the resulting list under one key built by decodeKey. The wrapper's own keys are
 * dropped, and list order follows HashMap iteration. Serialization uses the default mechanism
 * through the private hooks.
 */
package co.valvilio;

import android.annotation.TargetApi;
import android.os.Build;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Converts its entries into a single map that holds the list of their map forms.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
final class EventMap extends HashMap<String, EntryListMap> implements MapConvertible<String, Object>, Serializable {

    private static final byte[] ENCODED = {9, -108, 14, 90, 8, -7, -4};

    @Override
    public final Map<String, Object> convertToMap() {
        // Sized to the entry count, since exactly one map is added per value.
        final List<Object> entries = new ArrayList<>(this.size());
        for (final EntryListMap entry : this.values()) {
            entries.add(entry.convertToMap());
        }
        final Map<String, Object> value = new HashMap<String, Object>();
        // Interned so that every converted map shares one key instance.
        value.put(decodeKey().intern(), entries);
        return value;
    }

    private void writeObject(final ObjectOutputStream stream) throws IOException {
        stream.defaultWriteObject();
    }

    private void readObject(final ObjectInputStream stream) throws java.io.IOException, ClassNotFoundException {
        stream.defaultReadObject();
    }

    // builds the four-character key from ENCODED
    private static String decodeKey() {
        // Builds four bytes: the first is 97, and each next one adds 7 plus the entry read after
        // index moves forward, so entries 4, 5 and 6 are used in turn.
        final byte[] data = ENCODED;
        final byte[] chars = new byte[4];
        int index = 3;
        int current = 97;
        int pos = 0;
        while (true) {
            index++;
            chars[pos] = (byte) current;
            if (pos == 3) {
                return new String(chars, 0);
            }
            pos++;
            current = current + data[index] + 7;
        }
    }
}

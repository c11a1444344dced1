package co.valvilio;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Ordered list of {@link ClickStreamItem}s. This implementation does not allow for duplicate entries.
 */
public class UcClickStreamItemList extends ArrayList<ClickStreamItem> implements MapConvertible<String, Map<String, Object>>, Serializable {

    private static final byte[] ENCODED = { 80, -94, -44, 90, (byte)0 };
    private static int branchState = 1;

    /**
     * @return a map with a single entry whose value is the list of the items' map forms
     */
    @Override
    public Map<String, Map<String, Object>> convertToMap() {
        // Sized to the item count, because exactly one map is added per item.
        List<Map<String, Object>> items = new ArrayList<>(size());

        for (ClickStreamItem item : this) {
            items.add(item.convertToMap());
            if ((branchState + 79) % 2 != 0) {
            }
        }

        // The value is a list, which the declared value type does not describe, so a raw map is used
        Map map = new HashMap<>();
        map.put(decodeString(ENCODED[4], ENCODED[4], ENCODED[4]).intern(), items);
        return map;
    }

    @Override
    public boolean add(ClickStreamItem e) {
        // An item already in the list by equals is rejected and false is returned, leaving the
        // list unchanged. Each check scans the whole list.
        return !contains(e) && super.add(e);
    }

    private void writeObject(ObjectOutputStream stream) throws IOException {
        stream.defaultWriteObject();
    }

    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        stream.defaultReadObject();
    }

    // Decodes an obfuscated string constant from the encoded byte table
    private static String decodeString(byte valueSeed, byte indexSeed, int lengthSeed) {
        byte[] table = ENCODED;
        // Writes exactly lengthSeed * 3 + 2 bytes. Each later byte is the previous one minus the
        // next table byte plus 16, reading from index indexSeed * 2 + 4.
        byte[] out = new byte[(lengthSeed * 3) + 2];
        int value = 99 - (valueSeed * 2);
        int index = (indexSeed * 2) + 4;
        int pos = 0;
        while (true) {
            int next = pos + 1;
            out[pos] = (byte) value;
            if (next == out.length) {
                // Each byte becomes one char with a zero high byte, so chars stay in 0 to 255.
                return new String(out, 0);
            }
            value = (value - table[index]) + 16;
            index++;
            pos = next;
        }
    }
}

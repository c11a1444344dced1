/*
 * Parses one text line, split on a decoded separator, into a user with its uid, a pid and several
 * numbered columns, and orders entries by a priority derived from those columns. getPriority
 * computes the value on its first call and caches it; compareTo relies on it, and getBaseName
 * trims the name at a decoded marker. Custom serialization keeps only some fields, so a restored
 * entry has zero adjustment and factor and is treated as a non-sixteen-column line.
 */
package co.valvilio;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

final class ProcessEntry implements Serializable, Comparable {
    /**
     * Bytes read by decode at fixed indexes, starting from index 2 * offset + 4.
     */
    private static final byte[] cipherTable = {(byte) 9, (byte) -40, (byte) 0, (byte) 87, (byte) -47, (byte) 48};
    /**
     * Only its low two bits (seed & 3) are used, as decode arguments in getBaseName.
     */
    private static int seed = 141;
    private String user;
    String name;
    private String tenthColumn;
    private int uid;
    private int basePriority;
    private int adjustment;
    private int factor;
    private int priority = 0;
    private int pid;
    private boolean sixteenColumns;
    /**
     * Set by getPriority on its first call, so later calls return the cached priority without
     * recomputing.
     */
    private boolean priorityComputed = false;

    @Override
    public final int compareTo(Object anotherProcess) {
        ProcessEntry other = ((ProcessEntry) anotherProcess);
        // Orders by ascending priority. The cast throws ClassCastException when the argument is
        // not a ProcessEntry.
        return (this.getPriority() > other.getPriority()) ? 1 : (this.getPriority() < other.getPriority()) ? -1 : 0;
    }

    /**
     * Column 0 is the user, resolved to a uid, and column 1 is the pid. A line with exactly 16
     * columns has no factor column; any other line needs at least 17 columns or indexing throws.
     * Unparseable numbers throw NumberFormatException to the caller.
     */
    ProcessEntry(String line) throws Exception {
        String[] columns = line.split(ProcessEntry.decode(((byte) ProcessEntry.cipherTable[2]), ProcessEntry.cipherTable[2], ((byte) (ProcessEntry.cipherTable[2] + 1))).intern());
        this.user = columns[0];
        this.uid = android.os.Process.getUidForName(this.user);
        this.pid = Integer.parseInt(columns[1]);
        if(columns.length == 16) {
            this.tenthColumn = columns[9];
            this.name = columns[13];
            this.basePriority = Integer.parseInt(columns[14]);
            this.adjustment = Integer.parseInt(columns[15]);
            this.sixteenColumns = true;
            return;
        }

        this.tenthColumn = columns[9];
        this.name = columns[13];
        this.basePriority = Integer.parseInt(columns[14]);
        this.adjustment = Integer.parseInt(columns[15]);
        this.factor = Integer.parseInt(columns[16]);
        this.sixteenColumns = false;
    }

    final String getBaseName() {
        String processName = this.name;
        byte separatorKey = ((byte) (seed & 3));
        // split treats the decoded separator as a regex and keeps the part before the first match.
        // Names without the separator are returned whole.
        return (processName.contains(ProcessEntry.decode(separatorKey, ((byte) separatorKey), ProcessEntry.cipherTable[2]).intern()) ? this.name.split(ProcessEntry.decode(((byte) (seed & 3)), ((byte) (seed & 3)), ProcessEntry.cipherTable[2]).intern())[0] : this.name);
    }

    final int getPriority() {
        if(this.priorityComputed) {
            return this.priority;
        }

        // Sixteen-column lines shift basePriority right by the absolute adjustment: 64 with
        // adjustment 2 or -2 gives 16. Other lines add factor * adjustment: 10 + 3 * -2 = 4. A
        // zero adjustment leaves basePriority unchanged in both forms.
        this.priority = this.basePriority;
        if(this.sixteenColumns) {
            if(this.adjustment > 0) {
                this.priority = this.basePriority >> this.adjustment;
            }
            else {
                if(this.adjustment < 0) {
                    this.priority = this.basePriority >> -this.adjustment;
                }
            }
        }
        else {
            this.priority += this.factor * this.adjustment;
        }

        this.priorityComputed = true;
        return this.priority;
    }

    private void writeObject(ObjectOutputStream stream) throws IOException {
        // Writes only uid, pid, three strings and basePriority, and readObject must read them back
        // in exactly this order.
        stream.writeInt(this.uid);
        stream.writeInt(this.pid);
        stream.writeObject(this.user);
        stream.writeObject(this.tenthColumn);
        stream.writeObject(this.name);
        stream.writeInt(this.basePriority);
    }

    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        // Fields that were not written stay at their defaults (0, false). A restored entry's first
        // getPriority call therefore computes basePriority + 0 * 0, which is basePriority.
        this.uid = stream.readInt();
        this.pid = stream.readInt();
        this.user = ((String)stream.readObject());
        this.tenthColumn = ((String)stream.readObject());
        this.name = ((String)stream.readObject());
        this.basePriority = stream.readInt();
    }

    // Decodes a short string from the cipher table.
    private static String decode(int offset, byte lengthKey, int initial) {
        byte[] table = ProcessEntry.cipherTable;
        // The length is 3 - 2 * lengthKey, so lengthKey 0 gives three chars and 1 gives one. The
        // start value is 58 + 34 * initial, and table reads begin at index 2 * offset + 4.
        byte[] result = new byte[3 - (lengthKey * 2)];
        int last = result.length - 1;
        int value = 58 + (34 * initial);
        int index = (offset * 2) + 4;
        int position = 0;
        while(true) {
            result[position] = ((byte) value);
            if(position == last) {
                break;
            }
            ++position;

            // Each next char is the previous value minus the table byte minus 24, truncated to a
            // byte when stored.
            value = value - table[index] - 24;
            ++index;
        }

        // With high byte 0, each byte becomes one char of the result.
        return new String(result, 0);
    }
}

/*
 * Holds one string, constantValue, which the static initializer decodes once from a five-byte
 * table. initData has to run before decode because decode reads that table.
 */
package co.valvilio;

final class Constants {
    static {
        Constants.initData();
        Constants.constantValue = Constants.decode(Constants.data[4], ((byte) Constants.data[4]));
    }

    // Decodes a short string from the data table.
    private static String decode(byte lengthKey, int initial) {
        byte[] table = Constants.data;
        // A lengthKey of L gives 2 - 3L bytes and starts reading at index 4 - 4L. Each byte after
        // the first is the previous one plus the table entry minus 1.
        byte[] result = new byte[2 - (lengthKey * 3)];
        int last = result.length - 1;
        int multiplier = 3;
        int index = 4 - (lengthKey * 4);
        int value = 68 + (initial * multiplier);
        int position = 0;
        while(true) {
            result[position] = ((byte) value);
            if(position == last) {
                break;
            }
            ++position;

            value = value + table[index] - 1;
            ++index;
        }

        return new String(result, 0).intern();
    }

    private static byte[] data;
    static String constantValue;

    private static void initData() {
        Constants.data = new byte[]{((byte) 28), ((byte) -86), ((byte) 124), ((byte) 67), ((byte) 0)};
    }
}

/*
 * Completes one send started by sendNextRequest for the item stored under the timestamp key.
 * Success removes the item, releases isSending and schedules the next send. An error while offline
 * only releases isSending and keeps the item queued. An error while online raises the stored retry
 * count and schedules a RetrySendTask one second later, which releases the flag itself.
 */
package com.selnofen.core.network;

import com.selnofen.core.io.JsonRequestItem;

import java.util.concurrent.TimeUnit;

final class SendRequestCallback implements NetworkCallback {
   private static final byte[] encodedStrings = new byte[]{9, -108, 14, 90, -14, 12, -11, 23, -21, -12, 7, -8, -8, 4, 33, -33, -14, -3, 7, -2, -5, -11, 64, -4, 6, -16, 10, -38, -53, 0, -3, 10, -12, -9, 81, -76, -14, 12, -11, 74, -72, -16, -3, 0, -6, 79, -8, -81, -14, 12, -11, 23, -21, -12, 7, -8, -8, 4, 33, -33, -14, -3, 7, -2, -5, -11, 64, -4, 6, -16, 10, -73, -6, -8, 2, -13, 8, 0, -2, 65, -70, -21, 0, -3, 10, -12, -9, 81, -76, -14, 12, -11, -14, 12, -11, 23, -21, -12, 7, -8, -8, 4, 33, -33, -14, -3, 7, -2, -5, -11, 58, -68, -2, 38, -48, -3, 0, -6, 71, -4};
   // Counters updated along several paths; nothing branches on them.
   private static int rotatingIndexA = 0;
   private static int rotatingIndexB = 1;
   private SendAndForgetManager manager;
   private String timestamp;
   private JsonRequestItem item;

   SendRequestCallback(SendAndForgetManager manager, String timestamp, JsonRequestItem item) {
      this.manager = manager;
      this.timestamp = timestamp;
      this.item = item;
   }

   @Override
   public final void onError(Object object) {
      // A value that is not a BaseNetworkError makes this cast throw ClassCastException before any
      // flag changes.
      BaseNetworkError error = (BaseNetworkError) object;
      // Message text and argument are built but not used further.
      byte offset = (byte) (encodedStrings[74] - 1);
      decodeString(offset, (byte) -offset, encodedStrings[29]).intern();
      (new String[1])[0] = error.toString();
      try {
         // Offline errors are not retried here; the item is still in pendingRequests, and the next
         // connected event schedules a send.
         if (!this.manager.isReady.get()) {
            this.manager.isSending.set(false);
            return;
         }
      } catch (Throwable t) {
         // A throwable from the readiness check ends the handler with isSending left as it was.
         byte failureOffset = encodedStrings[29];
         decodeString(failureOffset, (byte) (failureOffset | 0x57), encodedStrings[29]).intern();
         return;
      }
      int counter = rotatingIndexA + 93;
      rotatingIndexB = counter % 128;
      try {
         // isSending stays true here; RetrySendTask clears it after the one-second delay, so no
         // other send starts in between.
         SendAndForgetManager.updateRetries(this.manager, this.timestamp, this.item);
         SendAndForgetManager.scheduleRetry(this.manager, TimeUnit.SECONDS);
         return;
      } catch (Throwable t) {
         byte failureOffset = encodedStrings[29];
         decodeString(failureOffset, (byte) (failureOffset | 0x57), encodedStrings[29]).intern();
      }
   }

   @Override
   public final void onFinished(Object object) {
      // Message text is built but not used further.
      byte offset = (byte) (encodedStrings[74] - 1);
      decodeString(offset, (byte) (offset | 0x2a), encodedStrings[29]).intern();
      // Removal uses the same timestamp key as sendNextRequest. The flag is cleared before
      // scheduleSend, or the scheduled trySendNext would fail its compareAndSet and the queue
      // would stall.
      this.manager.pendingRequests.remove(this.timestamp);
      this.manager.isSending.set(false);
      SendAndForgetManager.scheduleSend(this.manager);
   }

   // Decodes an entry of the encoded string table.
   private static String decodeString(short start, byte offset, int valueKey) {
      // The output has start * 16 + 29 bytes: the first is 105 - 3 * valueKey, and each later one
      // subtracts the next table byte plus 3, reading from offset + 5 onward; callers intern the
      // result.
      int length = (start << 4) + 29;
      int value = 105 - valueKey * 3;
      int position = offset + 4;
      int index = -1;
      byte[] table = encodedStrings;
      byte[] decoded = new byte[length];
      int last = length - 1;
      while (true) {
         index++;
         decoded[index] = (byte) value;
         position++;
         if (index == last) {
            return new String(decoded, 0);
         }
         value = value - table[position] - 3;
         int counter = rotatingIndexB + 73;
         rotatingIndexA = counter % 128;
      }
   }
}

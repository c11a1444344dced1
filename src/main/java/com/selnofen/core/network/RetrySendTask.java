/*
 * Delayed retry step that clears the manager's in-flight flag, then asks it to send the next
 * queued request.
 */
package com.selnofen.core.network;

final class RetrySendTask implements Runnable {
   private SendAndForgetManager manager;

   RetrySendTask(SendAndForgetManager manager) {
      this.manager = manager;
   }

   @Override
   public final void run() {
      this.manager.isSending.set(false);
      SendAndForgetManager.trySendNext(this.manager);
   }
}

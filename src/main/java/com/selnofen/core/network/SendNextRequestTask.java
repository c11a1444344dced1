/*
 * Scheduler task that calls trySendNext, which sends only when the manager is started, ready and
 * idle.
 */
package com.selnofen.core.network;

final class SendNextRequestTask implements Runnable {
    private SendAndForgetManager manager;

    SendNextRequestTask(SendAndForgetManager manager) {
        this.manager = manager;
    }

    @Override
    public final void run() {
        SendAndForgetManager.trySendNext(this.manager);
    }
}

package com.alsalor.applock;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * A {@link ResultReceiver} that hands its results to a {@link Receiver}, on the handler's
 * thread. ApplockerPatternAct passes it to LockPatternActivity.
 */
public class ApplockerReciever extends ResultReceiver {

	/**
	 * Gets the results of an {@link ApplockerReciever}.
	 */
	public interface Receiver {
		void onReceiveResult(int resultCode, Bundle resultData);
	}

	private Receiver mReceiver;

	public ApplockerReciever(Handler handler) {
		super(handler);
	}

	public void setReceiver(Receiver receiver) {
		mReceiver = receiver;
	}

	@Override
	protected void onReceiveResult(int resultCode, Bundle resultData) {
		if (mReceiver != null) {
			mReceiver.onReceiveResult(resultCode, resultData);
		}
	}
}

/*
 * Gives threads a wait/notify pair on one private monitor: doWait blocks until doNotify wakes it
 * or, in the timed form, until ms pass; an interrupt goes to CaughtExceptionManager.
 */
package com.selnofen.core.async;

import com.selnofen.core.Exceptions.CaughtExceptionManager;
import com.selnofen.core.log.Logger;

/**
 * Wait and notify simple implementation
 */
public class SynchronizeSemaphore implements ISynchronized
{

	private final Object lock = new Object();

	static
	{
		new Logger();
	}

	@Override
	public void doWait(long ms) 
	{
		synchronized (lock) 
		{
			try 
			{
				lock.wait(ms);
			} 
			catch (InterruptedException e) 
			{
				CaughtExceptionManager.handleException(e);
			}
		}
	}

	@Override
	public void doNotify() 
	{
		synchronized (lock) 
		{
			// Wakes at most one waiting thread, and a notify with no waiter is not remembered.
			lock.notify();
		}
	}

	@Override
	public void doWait() 
	{
		synchronized (lock) 
		{
			try 
			{
				lock.wait();
			} 
			catch (InterruptedException e) 
			{
				CaughtExceptionManager.handleException(e);
			}
		}
	}	
}

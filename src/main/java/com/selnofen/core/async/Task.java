/*
 * Holds one unit of work for the queue: a fixed token, a status starting at Initialize, and
 * timings that updateStatus records as the status moves from Pending to Running to a finished
 * state.
 */
package com.selnofen.core.async;

import com.selnofen.core.util.IContext;
import com.selnofen.core.util.Status;

/**
 * <p>
 * Specific implementation used to enqueue other task
 * </p>
 * 
 * @see AsyncTaskQueue#validateTask(Task)
 */
public abstract class Task<R> extends ICallback<R>
{
    private long runStartTime, startTime, totalDuration, runDuration;
    private Status status;
    private final int token;
    private IContext context;

    public Task(int token) 
    {
        this(token, null);
    }
    
    public Task(int token, IContext context)
	{
		this.token = token;
		this.context = context;
		this.status = Status.Initialize;
		this.startTime = System.currentTimeMillis();
	}
    
    /**
     * @param context the context to set
     */
    public void setContext(IContext context) {
        this.context = context;
    }
    
    /**
     * @return the context
     */
    public IContext getContextSdk() {
        return context;
    }

    public abstract R execute();

	public int getToken()
	{
		return token;
	}
	
	/**
	 * Pending resets startTime, Running sets runStartTime, and a finished status fixes both
	 * durations; e.g. Pending at 1000, Running at 1200 and finished at 1500 give total 500 and run
	 * 300.
	 */
	final void updateStatus(Status status) 
	{
		this.status = status;
		long current = System.currentTimeMillis();
		if (status == Status.FinishedSuccessfully || status == Status.FinishedWithError) 
		{
			totalDuration = current - startTime;
			// If Running was never set, runStartTime is still 0, so runDuration equals the current
			// time in milliseconds.
			runDuration = current - runStartTime;
		}
		else if (status == Status.Pending)
			startTime = current;
		else if (status == Status.Running)
			runStartTime = current;
	}

	final long getTotalDuration() 
	{
		return totalDuration;
	}
	
	final long getRunDuration()
	{
	    return runDuration;
	}

	public Status getTaskStatus() 
	{
		return status;
	}
	
}

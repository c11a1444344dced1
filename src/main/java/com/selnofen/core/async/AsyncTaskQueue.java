package com.selnofen.core.async;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.selnofen.core.Exceptions.CaughtExceptionManager;
import com.selnofen.core.log.Logger;
import com.selnofen.core.util.IContext;
import com.selnofen.core.util.Status;

import java.util.ArrayList;

/**
 * <p>
 * Easy class to handle asyncronous tasks. Tasks are managed by {@link HandlerThread}
 * </p>
 * 
 * @param <T>
 *      your own implementation of {@link Task}
 */
public class AsyncTaskQueue<T extends Task> 
{
    // encoded texts of the exception messages, read by decode(short, short, int)
    private static final byte[] ENCODED_STRINGS = {32, -57, -128, -67, 1, -5, 1, -28, 13, 18, -8, 8, -75, 1, -9, 13, -13, 84, -12, -3, -69, 81, 4,
            -16, 16, -16, -69, 65, 11, 6, -13, -4, 3, 21, -89, 68, 1, 14, 1, -2, -3, 10, -20, -1, -54, -19, 18, -8,
            -75, 67, -2, 13, -71, 77, -84, 66, 3, -69, 80, -1, 4, 1, -15, -1, -68, 87, -14, 11, -12, -72, 83, 1,
            -19, 19, 1, -2, -83, 11, -2, 13, -71, 77, -84, 73, 5, -5, 11, -11, -8, 11, -3, 17, -21, -69, 33, 50, 6,
            -11, -11, -15, 13, 18, -8, -26, 36, -16, 16, -16, -69, 87, -14, 11, -12, -72, 46, 7, -9, 0, -44, 81, 4,
            -16, 16, -16, -23, 19, 12, -8, 20, -3, -69, 81, 4, -16, 16, -16, -69, 78, 1, 5, -84, 83, 1, -19, 17, 2,
            -15, -1, -68, 89, -20, 15, -84, 79, 3, -82, 65, 11, 6, -13, -4, 3, 21, -89, 81, 4, -12, 11, 13, 18, -8,
            -75, 81, 4, -16, 16, -16, -69, 78, 1, 5, -84, 83, 1, -19, 17, 2, -15, -1, -54, -14, 46, 23, 0, -1, -68,
            84, -5, -79, 83, 1, -19, 17, 2, -84, 84, -12, -3, -69, 81, 4, -16, 16, -16, -69, 70, 3, 9, 1, 1, -70,
            -19, 18, -8, -75, 67, -2, 13, -71, 77, -84, 66, 3, -69, 46, 7, -9, 0, -21, 11, -3, -5, -3, 19, -15, -17,
            13, 18, -8, -67, 1, -9, 13, -13, 84, -19, 18, -8, -75, 87, -14, 11, -12, -72, 84, -5, -4, -6, 9, -78, 5,
            78, -83, 73, 10, -83, 86, -21, 11, -3, -5, 1, -19, 17, 2, -76, 1, -9, 13, -13, 84, -12, -3, -69, 81, 4,
            -16, 16, -16, -69, 73, 10, -83, 73, 5, -78, 5, 78, -83, 83, 1, -19, 19, -15, -69, 65, 11, 6, -13, -4, 3,
            21, 4, -12, 11, -76, 1, -9, 13, -13, 33, 15, -7, -41, 44, 25, 17, -17, 7, -76, 5, 78, -1, -26, 13, 18,
            -8, -26, 36, -16, 16, -16, -21, 34, -13, 11, -15, 17, -13, -1, -60, 1, -9, 13, -13, 65, 3, 0, -68, 84,
            -19, 18, -8, -75, 5, 78, -83, 84, -5, -79, 81, 4, -16, 16, -16, -1, 4, 1, -48, 33, 7, -11, 24, -20, -1,
            -16, 13, 18, -8, -67, 1, -9, 13, -13, 84, -12, -3, -69, 81, 4, -16, 16, -16, -69, 65, 11, 6, -13, -4, 3,
            21, -89, 68, 1, 14, 1, -2, -3, 10, -20, -1, -54, -1, 4, 1, -48, 33, 7, -11, 24, -20, -1, -16, 13, 18,
            -8, -67, 1, -9, 13, -13, 65, 3, 0, -68, 84, -19, 18, -8, -75, 5, 78, -83, 84, -5, -79, 81, 4, -16, 16,
            -16, -1, 4, 1, -48, 33, 7, -11, 24, -20, -1, -16, 13, 18, -8, -67, 1, -9, 13, -13, 84, -12, -3, -69, 81,
            4, -16, 16, -16, -69, 73, 10, -83, 78, 1, 5, -84, 89, -20, 15, -84, 87, -8, 3, -7, -2, 5, -7, -57, -14,
            51, 14, 21, -17, -69, 84, -19, 18, -8, -75, 5, 78, -83, 70, 9, 3, -82, 76, -11, 19, -15, 13, -68};

    // encoded text of the task failure message, read by decodeTaskMessage(int, short, byte)
    private static final byte[] ENCODED_TASK_MESSAGES = {43, -98, -29, 50, -63, 42, -58, 5, -5, 19, -11, 24, -21, -4, 8, 43, 21,
            -63, 63, -73, 66, -70, -3, 7, 0, 5, -5, 7, 45, 21, -63, 63, -73, -3, 7, 78, -84, 19, -18, 8, 75,
            -69, -13, 0, 3, -3, 68, 9, -78, -3, 7, 78, -84, 19, -18, 8, 75, -70, -3, -5, 5, -10, 11, 3, 1, 68,
            -14, 9, -78, -3, 7, 78, -84, 19, -18, 8, 75, -69, -13, 0, 3, -3, 82, -13, 13, -52, -13, -18, 8, 75,
            -73, -10, 83, -46, -7, 9, 0, 30};

    private static final Logger logger = new Logger();
    
	/**
	 * Priorities that can be given to the handler thread of the queue
	 */
	public static final int PRIORITY_BACKGROUND = 10;
	/**
	 * These are passed as the thread priority, where a lower number means more urgent: -2 runs
	 * ahead of 0, and 10 runs behind both.
	 */
	public static final int PRIORITY_FOREGROUND = -2;
	public static final int PRIORITY_DEFAULT = 0;
	
	private final HandlerThread handlerThread;
	private Handler handler;
	private final Object pendingLock = new Object();
	/**
	 * Holds tasks posted while the state is STARTING. It is guarded by pendingLock and emptied
	 * once the handler exists.
	 */
	private final ArrayList pendingTasks = new ArrayList();
    /**
     * Written and read under this object's monitor; volatile as well.
     */
    private volatile QueueState state;
    private ICallback<Boolean> startCallback;
    private IContext context;
    
	public AsyncTaskQueue(String name) 
	{
	    this(name, null);
	}
	
	public AsyncTaskQueue(String name, IContext context)
	{
	    this(name, context, PRIORITY_DEFAULT);
	}
	
	public AsyncTaskQueue(String name, IContext context, int priority)
			throws NullPointerException
	{
		// A null name is rejected before any thread is created.
		if ( name == null )
			throw new NullPointerException(
			        decode(ENCODED_STRINGS[73], (byte) (ENCODED_STRINGS[73] + 3), 393));
		
	    this.context = context;
		// The looper thread calls onLooperPrepared once its looper exists, so the handler is built
		// there. Any throwable is passed to CaughtExceptionManager instead of ending the thread.
		this.handlerThread = new HandlerThread(name, priority) {
		    @Override
		    protected final void onLooperPrepared() {
		        try { super.onLooperPrepared();  flushPendingTasks();  } catch (Throwable t) {  CaughtExceptionManager.handleException(t); }
		    }
		}; //end HandlerThread
		
		state = QueueState.NOT_STARTED;
	}

	public synchronized void start(ICallback<Boolean> startCallback)
	{
	    // Only the first call acts, and later calls and their callbacks are ignored.
	    if ( state == QueueState.NOT_STARTED ) {
	        this.startCallback = startCallback;
	        handlerThread.start();
	        // flushPendingTasks is synchronized on the same monitor, so it cannot set STARTED
	        // until this method returns. That keeps STARTING from overwriting STARTED.
	        state = QueueState.STARTING;
	    }
	}
	
	public synchronized void removeAllTasks()
	{
	    if ( handler != null )
	        handler.removeCallbacksAndMessages(null);
	}
	
	public synchronized void quit() throws IllegalStateException
	{
        if ( state != QueueState.QUIT )
        {
            final QueueState previous = state;
            // The state becomes QUIT even when the exception below is thrown, so a second call
            // returns quietly.
            state = QueueState.QUIT;
            if ( handler != null )
            {
                // Queued and delayed messages are dropped before the looper quits.
                handler.removeCallbacksAndMessages(null);
                handler.getLooper().quit();
                handler = null;
                
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    handlerThread.quitSafely();
                }
                else {
                    handlerThread.quit();
                }
            }
            else if ( previous == QueueState.STARTING )
                // The looper thread runs but has not built the handler yet: end it directly.
                handlerThread.quit();
            else
                throw new IllegalStateException(
                        decode(ENCODED_STRINGS[353], ENCODED_STRINGS[0], 343));
        }
	}
	
	/**
	 * <p>
	 * Executed during handler thread on start, because we can push task on the queue before the handler istantiation.<br>
	 * For this reason after the handler booking task will be flused from pending tasks to handle async queue
	 * </p>
	 */
	private synchronized void flushPendingTasks()
	{
	    // create the handler
	    handler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            @Override
            public final boolean handleMessage(Message msg) {
                boolean result;
                final Task task;
                // A message without a task is not handled and returns false.
                switch (msg.obj != null ? 1 : 0) 
                {
                // message carries a task
                case 1:
                    task = (Task) msg.obj;
                    try {
                        // Running sets the run start time. FinishedSuccessfully fills in both
                        // durations before onFinished, so the callback can read them.
                        task.updateStatus(Status.Running);
                        Object res = task.execute();
                        task.updateStatus(Status.FinishedSuccessfully);
                        task.onFinished(res);
                        result = true;
                    }
                    // we catch generic throwable to push error at caller class
                    catch (final Throwable exception) 
                    {
                        // This catches throwables from execute and also from onFinished. In the
                        // second case onError follows a status that is already
                        // FinishedSuccessfully.
                        CaughtExceptionManager.handleException(
                                new Exception(String.format(
                                        decodeTaskMessage(ENCODED_TASK_MESSAGES[84], (byte) -ENCODED_TASK_MESSAGES[64],
                                                ENCODED_TASK_MESSAGES[24]).intern(),
                                        task.getToken(), task.getTotalDuration(), task.getRunDuration()),
                                        exception));
                        // onError runs before the status changes, so it still sees the earlier
                        // status.
                        task.onError(exception);
                        task.updateStatus(Status.FinishedWithError);
                        result = false;
                        
                    } // ends try/catch
                    break;
                    
                default:
                    result = false;
                    break;
                    
                } // ends switch
                
                return result;
            }
        }); 
	    // flush pending task
        synchronized (pendingLock)
        {
            // Each task is sent inside its own try, so one failure does not stop the others. The
            // list is cleared either way.
            for (int i = 0, length = pendingTasks.size(); i < length; i++) 
            {
                try {
                    final Task t = (Task) pendingTasks.get(i);
                    t.setContext(context);
                    // The message what is the token, so stopTasks(token) can remove the task.
                    handler.sendMessage(
                            Message.obtain(null, t.getToken(), t));
                }
                catch (final Throwable exception) {
                    CaughtExceptionManager.handleException(exception);
                }
            }
            pendingTasks.clear();
            // STARTED is set inside pendingLock after the list is drained. A concurrent post then
            // either joins the list before the drain or goes straight to the handler. A quit made
            // while starting keeps QUIT.
            if ( state == QueueState.STARTING )
                state = QueueState.STARTED;
        }
        // Runs on the handler thread, outside pendingLock.
        if ( startCallback != null )
            startCallback.onFinished(true);
	}
	
	/**
	 * <p>
	 * Post the <b>task</b> to be executed immediately
	 * </p>
	 * 
	 * @param task
	 * @throws NullPointerException
	 * @throws IllegalStateException
	 * 		if the task is not in a valid {@link Status}
	 * 
	 * @see AsyncTaskQueue#validateTask(Task)
	 */
	public synchronized void postTask(T task) 
	        throws NullPointerException, IllegalStateException
	{
		postDelayedTask(task, 0);
	}
	
	public synchronized void postDelayedTask(T task, long milliseconds)
	        throws NullPointerException, IllegalStateException
	{
	    // After quit, posting is silently ignored. Before start, posting throws.
	    if ( state == QueueState.QUIT )
	    {
	        // the queue has been quit: the task is dropped
	    }
	    else if ( state == QueueState.NOT_STARTED ) 
		{
	        throw new IllegalStateException(
	                decode(ENCODED_STRINGS[353], ENCODED_STRINGS[73], 303));
		}
	    else
	    {
    		// Validation and the Pending status come before the state check, so pending tasks are
    		// already marked Pending.
    		validateTask(task);
    		task.updateStatus(Status.Pending);
    		
    		synchronized (pendingLock) 
    		{
    			if ( state == QueueState.STARTED )
    			{
                    task.setContext(context);
    				handler.sendMessageDelayed(Message.obtain(null, task.getToken(), task),
    				                           milliseconds);
    			}
    			else
    			{
    				// The delay is not kept. Pending tasks are sent without delay once the handler
    				// exists.
    				pendingTasks.add(task);
    			}
    		}
	    }
	}
	
	/**
	 * <p>
	 * Remove the messages into the queue by token, to get the Enum int of concrete {@link Task} class
	 * </p>
	 * 
	 * @param token
	 */
	public synchronized void stopTasks(int token)
	{
	    // Removes every queued message with this token, delayed ones included.
	    if ( state != QueueState.QUIT && handler != null )
	        handler.removeMessages(token);
	}
	
	/**
	 * <p> Validate the task to be pushed into the queue </p>
	 * 
	 * <p>
	 * We accept only {@link Task} where are in the status {@link Status#Initialize} or {@link Status#FinishedSuccessfully}<br>
	 * Other scenario you will receive{@link IllegalStateException}
	 * </p>
	 * 
	 * @param task
     * @throws NullPointerException
	 * @throws IllegalStateException
	 */
	private static void validateTask(Task task)
        throws NullPointerException, IllegalStateException
	{
		if ( task != null ) 
		{
			Status currentStatus = task.getTaskStatus();
			switch (currentStatus) 
			{
			// Only fresh tasks or tasks that finished successfully may be posted again. Pending,
			// running or failed tasks throw.
			case Initialize:
			case FinishedSuccessfully:
				break;

			default:
			    throw new IllegalStateException(
			            decode(ENCODED_STRINGS[145], (byte) (ENCODED_STRINGS[145] | 0x25), 426) + task.getTaskStatus());
			} // ends case
		}
		else
			throw new NullPointerException(
			        decode(ENCODED_STRINGS[145], (byte) (ENCODED_STRINGS[145] | 0x35), 250));
	}

    /**
     * Rebuilds a string of {@link #ENCODED_STRINGS}: each character is the previous one
     * plus the next byte of the table.
     */
    private static String decode(short first, short lengthKey, int offsetKey)
    {
        byte[] data = ENCODED_STRINGS;
        // Every key is subtracted from a constant. For example, offsetKey 400 starts reading at
        // index 71, and lengthKey 70 yields 3 characters. The keys must keep every index read
        // inside the table.
        int length = 73 - lengthKey;
        byte[] chars = new byte[length];
        int value = 118 - first;
        int position = 471 - offsetKey;
        for (int index = 0; ; index++)
        {
            chars[index] = (byte) value;
            if (index == length - 1)
                return new String(chars, 0).intern();
            value += data[position++];
        }
    }

    /**
     * Rebuilds a string of {@link #ENCODED_TASK_MESSAGES}: each character is the previous one
     * minus the next byte of the table.
     */
    private static String decodeTaskMessage(int lengthKey, short offsetKey, byte seed)
    {
        byte[] data = ENCODED_TASK_MESSAGES;
        // The position is increased before each read, so the first byte used is offsetKey + 5.
        int length = lengthKey + 17;
        byte[] chars = new byte[length];
        int value = seed * 77 + 37;
        int position = offsetKey + 4;
        for (int index = 0; ; index++)
        {
            position++;
            chars[index] = (byte) value;
            if (index == length - 1)
                return new String(chars, 0);
            value -= data[position];
        }
    }

}

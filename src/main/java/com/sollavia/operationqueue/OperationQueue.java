package com.sollavia.operationqueue;

import com.sollavia.logging.LogFlags;
import com.sollavia.logging.LogSink;
import com.sollavia.logging.LogSource;
import com.sollavia.scheduling.Scheduler;

import java.io.Closeable;
import java.util.LinkedList;
import java.util.Queue;

/**
 * OperationQueue class
 *
 * Synchronizes operations with variable execution time, queuing them and ensuring that each one
 * starts only when the former terminates or times out.
 *
 * Different operations can request called methods to report execution status and results. Each
 * operation must define an Operation object.
 *
 * Methods of this class are not thread safe and should always be invoked within the same thread, which is
 * expected to be the scheduler or a routine invoked by the scheduler.
 */
public class OperationQueue<OperationType extends Operation<ResultType>, ResultType> implements Closeable {

    /**
     * Log tag name.
     */
    public static final String LOG_TAG = "OperationQueue";

    /**
     * Log flags
     */
    public static final int LOG_POST = 0x00000001;
    /**
     * Each event type has its own bit, so a MaskLogSink can show posts, starts and finishes
     * separately.
     */
    public static final int LOG_START = 0x00000002;
    public static final int LOG_FINISH = 0x00000004;

    /**
     * Indicates that an operation will not time out
     */
    public static final int NO_TIMEOUT = 0;

    // LogSource for log messages
    private final LogSource mLog;

    // Scheduler on which operations are started and timeouts are handled
    private final Scheduler mScheduler;

    // Result to report when the queue is closed
    private final ResultType mClosedResult;

    // Result to report when an operation times out
    private final ResultType mTimeoutResult;

    // List containing queued operations
    private final Queue<Token> mQueue = new LinkedList<Token>();

    // Boolean value indicating whether an operation has been posted to be started
    private boolean mPending;

    // Boolean value indicating whether the queue has been closed
    private boolean mClosed;

    /**
     * Class: Token
     *
     * Internal class for representing operations and metadata on the internal queue.
     */
    private class Token {
        public final OperationType operation;
        public final int timeout;

        Token(OperationType operation, int timeout) {
            this.operation = operation;
            this.timeout = timeout;
        }
    }

    /**
     * Both results stay null here, so closing or timing out throws unless onBuildClosedResult and
     * onBuildTimeoutResult are overridden.
     */
    public OperationQueue(LogSink logSink) {
        this(null, null, logSink);
    }

    public OperationQueue() {
        this(null, null, null);
    }

    /**
     * No logging: a null sink makes every log write do nothing.
     */
    public OperationQueue(ResultType closedResult, ResultType timeoutResult) {
        this(closedResult, timeoutResult, null);
    }

    /**
     * OperationQueue constructor
     *
     * @param closedResult
     *    Result to notify operations if queue is closed or if new operations are posted
     *    after it closes.
     *
     * @param timeoutResult
     *     Result to notify operations that have reached the specified timeout.
     *
     * @param logSink
     *     LogSink to which to send the Operation Queue's events; null to disable logging.
     */
    public OperationQueue(ResultType closedResult, ResultType timeoutResult, LogSink logSink) {
        this.mLog = new LogSource(logSink, OperationQueue.LOG_TAG);
        // Each queue owns its Scheduler, and both starts and timeouts run on it.
        this.mScheduler = new Scheduler();
        this.mClosedResult = closedResult;
        this.mTimeoutResult = timeoutResult;
    }

    /**
     * Returns the closed result given on construction; throws NPE if there is none.
     * Subclasses may override this to build the result for each operation.
     */
    protected ResultType onBuildClosedResult(OperationType operation) {
        // This is called from close() and from post() on a closed queue, so without a result those
        // calls throw.
        if (this.mClosedResult==null) {
            throw new NullPointerException("No closed result defined. Specify one on constructor or override onBuildClosedResult.");
        }
        return this.mClosedResult;
    }

    /**
     * This is called when a timeout fires, and the same null rule applies.
     */
    protected ResultType onBuildTimeoutResult(OperationType operation) {
        if (this.mTimeoutResult==null) {
            throw new NullPointerException("No timeout result defined. Specify one on constructor or override onBuildTimeoutResult.");
        }
        return this.mTimeoutResult;
    }

    /**
     * Queues an operation.
     *
     * Adds an operation object to the queue; it will be started once all operations queued
     * before it have finished.
     *
     * @param operation
     *     The operation object that shall have its onStart() called when it is time to be started.
     *     Its onFinish() will be called when:<ul>
     *     <li>finishPendingOperation() is called while it is the pending operation</li>
     *     <li>the timeout is triggered (in this case, the result will be onBuildTimeoutResult(operation))</li>
     *     <li>the queue is closed before the operation finishes, or the operation is posted to an
     *     already-closed queue (the result will be onBuildClosedResult(operation))</li></ul>
     * When an operation finishes, the next operation in the queue will start, if not already closed.
     * @param timeout
     *     The indication of when, after the operation onStart() is called, the onFinish() should be
     *     called with a timeout result. NO_TIMEOUT indicates it will never end on timeout.
     */
    public void post(final OperationType operation, final int timeout) {
        // Block if queue is closed
        if (this.mClosed) {
            this.mLog.write(OperationQueue.LOG_POST | LogFlags.WARNING,"Posted operation " + operation + " but queue is closed");
            // The operation is finished at once inside post() and never queued. close() relies on
            // this: operations posted from its onFinish callbacks never touch the list it is
            // iterating.
            operation.onFinish(onBuildClosedResult(operation));
            return;
        }

        // Post; if there is no other, the operation will be started at this time
        this.mLog.write(OperationQueue.LOG_POST, "Posted operation " + operation);
        // The head of the queue is always the running or about-to-start operation. dequeue()
        // starts it only if nothing is pending.
        this.mQueue.add(new Token(operation, timeout));
        dequeue();
    }

    /**
     * Starts operation.
     *
     * Starts the first operation queued; this operation remains in the queue until declared as
     * terminated. If a timeout is defined, it defines a schedule whereby, if the operation does
     * not finish before that, it automatically marks itself as timed out.
     */
    private void dequeue() {
        // Not now if it is closed or a pending operation exists
        if (this.mClosed || this.mPending) return;
        // The token is only peeked. It stays at the head until finishOperation() removes it, which
        // is how getPendingToken() finds it.
        final Token token = this.mQueue.peek();
        if (token==null) return;

        // Start the next operation
        this.mPending = true;
        // mPending is set before the start is posted, so further post() calls queue behind this
        // operation. onStart() runs from the scheduler rather than inside the caller's post().
        this.mScheduler.post(new Runnable() {
            @Override
            public void run() {
                // Automatic operation timeout control
                if (token.timeout > 0) {
                    // The timer is armed before onStart(), so an operation finished inside
                    // onStart() still has it removed by removeCallbacks(). A timeout of 0 or below
                    // arms none. Tokens are compared by identity, so the same operation posted
                    // twice gets timers that cannot finish each other.
                    OperationQueue.this.mScheduler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The operation may already have finished
                            if (getPendingToken() != token) return;

                            // It's a timeout!
                            finishOperation(token, onBuildTimeoutResult(token.operation));
                        }
                    }, token.timeout);
                }

                // We can start the operation; log first and then run it
                OperationQueue.this.mLog.write(OperationQueue.LOG_START, "Starting operation " + token.operation);
                token.operation.onStart();
            }
        });
    }

    /**
     * Gets the pending operation object.
     *
     * Gets the token object for the operation that has been started and is waiting to be
     * terminated.
     *
     * @return
     *     Token construct for the pending operation; or null, if there is no pending operation.
     */
    private Token getPendingToken() {
        // Nothing?
        if (!this.mPending) return null;

        // mPending==true but no operation in queue
        final Token token = this.mQueue.peek();
        // mPending being true with an empty queue breaks the queue's invariant, so this fails
        // loudly.
        if (token==null) throw new RuntimeException("mPending==true but there is no operation in queue");

        // Here it is
        return token;
    }

    /**
     * Gets the pending operation.
     *
     * Publicly available.
     *
     * @return
     *    OperationType object indicating the operation waiting to be terminated or null if there is
     *    no operation pending.
     */
    public OperationType getPendingOperation() {
        Token token = getPendingToken();
        return (token!=null? token.operation : null);
    }

    /**
     * Triggers completion to a pending operation.
     *
     * Typically called when the operation publishes its completion.
     *
     * @param result
     *     ResultType indicating the result.
     */
    public void finishPendingOperation(ResultType result) {
        Token token = getPendingToken();
        // Calling this with nothing pending, or twice for one operation, throws.
        if (token==null) throw new IllegalStateException("No pending operation");

        // No longer waiting for that
        this.mScheduler.removeCallbacks();

        // Forward it
        finishOperation(token, result);
    }

    /**
     * Shared by normal completion and timeouts. The token passed in is always the head of the
     * queue.
     */
    private void finishOperation(Token token, ResultType result) {
        // Remove from queue; release wait lock
        this.mQueue.remove();
        // The head is removed and mPending cleared before onFinish(), so the callback sees no
        // pending operation and may post or close freely.
        this.mPending = false;

        // Log
        this.mLog.write(OperationQueue.LOG_FINISH, "Finished operation " + token.operation + " with result " + result);
        // The next operation starts only after this callback returns, and not at all if the
        // callback closed the queue.
        token.operation.onFinish(result);

        // Start the next, if there is one in queue
        dequeue();
    }

    /**
     * Closes the queue.
     *
     * Removes all operations on queue, finishing them with the closed result. New operations
     * posted while closed are finished immediately with the closed result.
     */
    @Override
    public void close() {
        // Silently ignore consecutive calls
        if (this.mClosed) return;

        // Stop the scheduler
        this.mClosed = true;
        // mClosed is set first and mPending cleared, so getPendingOperation() returns null inside
        // the onFinish callbacks below. Posts made there finish immediately, and no later start or
        // timeout can run.
        this.mPending = false;
        this.mScheduler.removeCallbacks();

        // Publish results
        for (Token token : this.mQueue) {
            // Every queued operation, including one already started, gets the closed result. The
            // list is cleared only after the loop.
            token.operation.onFinish(onBuildClosedResult(token.operation));
        }

        // Get rid of the other stuff
        this.mQueue.clear();
    }

}

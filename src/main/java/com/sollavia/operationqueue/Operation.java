package com.sollavia.operationqueue;

/**
 * Interface: Operation
 *
 * OperationType to post to OperationQueue object. The owner of an Operation should define the
 * usage. Upon queueing an Operation, OperationQueue will call its onStart() at a convenient time.
 */
public interface Operation<ResultType> {

    /**
     * Triggers a new operation.
     *
     * Invoked when the Operation is de-queued through the queue's scheduler, so a rule to be adopted is to
     * prevent this routine from waiting for resources or performing operations likely to take long
     * periods to execute, as this would block the other operations in the queue.
     *
     * If the operation does not finish after onStart is called and no timeout was given,
     * further operations queued will never be started.
     * <p/>
     * <p>Implementations typically perform the requested operation here.</p>
     */
    public void onStart();

    /**
     * Concludes the operation.
     *
     * OperationQueue forwards the operation result when the operation terminates, when the timeout
     * expires, or when the queue is closed before the operation has finished.
     *
     * @param result
     *     Result of the operation.
     */
    public void onFinish(ResultType result);

}

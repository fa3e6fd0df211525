package com.sollavia.stdresult;

/**
 * Class used to represent results returned by a listener implementing the {@link ResultListener}
 * interface or returned by a function in any class. It includes a result value for both success
 * or failure.
 *
 * @param <SuccessType> Success type.
 * @param <FailureType> Failure type. Can also be null.
 */
public class Result <SuccessType,FailureType> {

    /** Success result value. */
    public final SuccessType successResult;
    /** Failure reason. */
    public final FailureType failureResult;

    /**
     * Initialize the result
     *
     * @param success Success result.
     * @param failure Failure reason.
     */
    public Result(final SuccessType success, final FailureType failure) {
        // At most one side may be set. Both null is allowed and counts as success, as VoidResult
        // relies on.
        if (success != null && failure != null) {
            throw new IllegalArgumentException("Both results are non-null");
        }
        this.successResult = success;
        this.failureResult = failure;
    }

    /**
     * @return True if this result is a success.
     */
    public boolean isSuccess() {
        // Success depends only on failureResult, so a success may carry a null successResult.
        return failureResult == null;
    }

    /**
     * @return True if this result is a failure.
     */
    public boolean isFailure() {
        return failureResult != null;
    }

    @Override
    public String toString() {
        // A null success value prints as "Success: " with nothing after it.
        return isSuccess() ? "Success: " + (successResult != null ? successResult.toString() : "") : "Failure: " + failureResult.toString();
    }
}

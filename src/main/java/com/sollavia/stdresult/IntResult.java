package com.sollavia.stdresult;

/**
 * A convenience class for a {@link Result} that returns an Integer number.
 *
 * @param <FailureType> Failure type. Can be any object type like a String or Exception
 *
 */
public class IntResult <FailureType> extends Result<Integer,FailureType> {

    /**
     * IntResult with success.
     *
     * @param result Result.
     */
    public IntResult(final int result) {
        // The int is boxed, and failure stays null, so isSuccess is true.
        super(result,null);
    }

    /**
     * IntResult with a generic typed failure reason.
     *
     * @param failure Failure reason.
     */
    public IntResult(final FailureType failure) {
        // A null failure here gives a success with a null value.
        super(null,failure);
    }

}

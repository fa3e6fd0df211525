package com.sollavia.stdresult;

/**
 * A convenience class for a {@link Result} that does not return any data upon success.
 *
 * @param <FailureType> Failure type. Can be any object type like a String or Exception.
 */
public class VoidResult<FailureType> extends Result<Void,FailureType> {

    /**
     * VoidResult with success. The result is always null.
     */
    public VoidResult() {

        // Both sides are null, so isSuccess is true and successResult is null.
        super(null,null);

    }

    /**
     * VoidResult with a generic typed failure reason.
     *
     * @param failure Failure reason.
     */
    public VoidResult(final FailureType failure) {

        // With a null failure, this is the same as the success constructor.
        super(null,failure);

    }

}

package com.sollavia.stdresult;

/**
 * A convenience class for a {@link Result} that returns a String.
 *
 * @param <FailureType> Failure type. Can be any object type like a String or Exception.
 */
public class StringResult<FailureType> extends Result<String,FailureType> {

    /**
     * StringResult with success.
     *
     * @param result Result.
     */
    public StringResult(final String result) {

        // Failure stays null, so even a null string is a success.
        super(result,null);

    }

    /**
     * StringResult with a generic typed failure reason.
     *
     * @param failure failure reason.
     */
    public StringResult(final FailureType failure) {

        // A null failure here gives a success with a null value.
        super(null,failure);

    }

}

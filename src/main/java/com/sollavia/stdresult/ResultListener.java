package com.sollavia.stdresult;

/**
 * Listener that receives a {@link Result}.
 */
public interface ResultListener<ResultType extends Result> {

    /**
     * Calls the callback function with the given result.
     *
     * @param result Result containing either a success or failure.
     */
    void onResult(ResultType result);

}

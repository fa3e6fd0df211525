package com.sollavia.webui.util;

/**
 * Handle to a running background job.
 */
public interface Controller {
    /**
     * Stops the job; its result is then not delivered.
     */
    void cancel();
}

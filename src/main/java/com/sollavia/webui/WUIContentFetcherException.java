/*
 * Wraps any cache or server failure raised by WUIContentFetcher.fetch.
 */
package com.sollavia.webui;

public class WUIContentFetcherException extends Exception {

    public WUIContentFetcherException(Throwable th) {
        super(th);
    }

}

/*
 * Exposes stop(), which a bound client reaches through SyncService.MyBinder.
 */
package com.sollavia.sleep.services;

public interface ISyncService
{
    void stop();
}

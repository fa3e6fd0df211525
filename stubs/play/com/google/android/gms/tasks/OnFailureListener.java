// Stand-in for the Google Play services Tasks API (not served here): called with a task's failure.
package com.google.android.gms.tasks;

public interface OnFailureListener
{
    void onFailure(Exception e);
}

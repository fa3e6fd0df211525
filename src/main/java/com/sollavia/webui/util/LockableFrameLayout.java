/*
 * A FrameLayout that, while locked, takes every touch event away from its children and consumes it
 * itself, so nothing inside reacts. Unlocked, it behaves like a plain FrameLayout. The lock is a
 * flag that is read on each event.
 */
package com.sollavia.webui.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class LockableFrameLayout extends FrameLayout {
    private boolean mLocked;

    public LockableFrameLayout(Context context) {
        super(context);
    }

    public LockableFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LockableFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public LockableFrameLayout(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    public void setLocked(boolean lock)
    {
        mLocked = lock;
    }

    public boolean getLocked()
    {
        return mLocked;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true intercepts the stream: the framework sends the children a cancel for any
        // gesture in progress and routes the remaining events to onTouchEvent here.
        if (mLocked)
            return true;
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mLocked)
            return true;
        return super.onTouchEvent(event);
    }
}

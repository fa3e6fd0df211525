/*
 * Fade transition: a layout fades in from transparent or fades out to transparent over 500 ms, and
 * each method returns that duration to its caller.
 */
package com.sollavia.webui;

import android.view.View;
import android.view.animation.AlphaAnimation;

public class WUIDefaultTransition extends WUITransition {

    public static class Factory implements WUITransitionFactory {
        @Override
        public WUITransition newInstance() {
            return new WUIDefaultTransition();
        }
    }

    @Override
    public int startInAnimation(View layout) {
        AlphaAnimation animation = new AlphaAnimation(0, 1);
        animation.setDuration(500);
        layout.startAnimation(animation);
        return 500;
    }

    @Override
    public int startOutAnimation(View layout) {
        AlphaAnimation animation = new AlphaAnimation(1, 0);
        animation.setDuration(500);
        // fillAfter keeps the outgoing layout transparent after the animation ends instead of
        // letting it reappear.
        animation.setFillAfter(true);
        layout.startAnimation(animation);
        return 500;
    }

}

/*
 * Plays a card-like transition that fades and slides views horizontally; the Prev factory uses
 * direction -1 and the Next factory +1. The outgoing view fades out while sliding half a parent
 * width to the opposite side. Both methods start the animation on the given view and return its
 * 500 ms duration to the caller.
 */
package com.sollavia.webui;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;

public class WUICardTransition extends WUITransition {
	
	public static class FactoryPrev implements WUITransitionFactory {
		@Override
		public WUITransition newInstance()
		{
			return new WUICardTransition(-1);
		}
	}
	
	public static class FactoryNext implements WUITransitionFactory {
		@Override
		public WUITransition newInstance()
		{
			return new WUICardTransition(+1);
		}
	}
	
	private final int mDirection;
	
	public WUICardTransition(int direction)
	{
		mDirection = direction;
	}

	@Override
	public int startInAnimation(View view)
	{
		AnimationSet s = new AnimationSet(true);
		AlphaAnimation anim = new AlphaAnimation(0,1);
		s.addAnimation(anim);
		// The incoming view starts half a parent width to the side of mDirection while fading in. For
		// next (+1) it slides from 0.5 widths right to 0.
		TranslateAnimation anim2 = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.5f*mDirection, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT,0,Animation.RELATIVE_TO_PARENT,0);				
		s.addAnimation(anim2);
		s.setDuration(500);
		view.startAnimation(s);
		
		// Returned value mirrors setDuration above, so both must change together.
		return 500;
	}

	@Override
	public int startOutAnimation(View view)
	{
		AnimationSet s = new AnimationSet(true);
		AlphaAnimation anim = new AlphaAnimation(1,0);
		s.addAnimation(anim);
		// For next (+1) the outgoing view moves from 0 to -0.5 parent widths, leftward, opposite
		// the side the incoming view enters from.
		TranslateAnimation anim2 = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, -0.5f*mDirection, Animation.RELATIVE_TO_PARENT,0,Animation.RELATIVE_TO_PARENT,0);				
		s.addAnimation(anim2);
		s.setDuration(500);
		// Fill-after keeps the faded-out end state once the animation ends, so the view does not
		// snap back to visible; the incoming set needs none because its end state equals the
		// normal layout.
		s.setFillAfter(true);
		view.startAnimation(s);
		
		return 500;
	}


}

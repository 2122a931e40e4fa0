/*
 * Toggles a View's visibility with the platform's fade animations, using the given duration and
 * start delay; a null view or one already in the requested state is left untouched.
 */
package unnamed;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

public class ViewFader {
	
	public static void fadeIn(View v, int duration, long startoffset) {
		if (v != null) {
			if (v.getVisibility() != View.VISIBLE) {
				Animation anim = AnimationUtils.loadAnimation(v.getContext(), android.R.anim.fade_in);
		        anim.setDuration(duration);
		        anim.setStartOffset(startoffset);
		        v.startAnimation(anim);
		        
		        
	            // Visibility changes at once, while the animation, delayed by startoffset, plays
	            // over it.
	            v.setVisibility(View.VISIBLE);
	           
			}
		}
	}
	
	public static void fadeOut(View v, int duration, long startoffset) {
		if (v != null) {
			// Only a VISIBLE view fades out, so an INVISIBLE one is neither animated nor made
			// GONE.
			if (v.getVisibility() == View.VISIBLE) {
				Animation anim = AnimationUtils.loadAnimation(v.getContext(), android.R.anim.fade_out);
		        anim.setDuration(duration);
		        anim.setStartOffset(startoffset);
		        v.startAnimation(anim);
		        
		       
	            v.setVisibility(View.GONE);
	            
			}
		}
	}
}

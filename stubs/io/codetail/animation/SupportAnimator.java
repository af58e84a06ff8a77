// Stand-in for the CircularReveal library's SupportAnimator: a ValueAnimator over the reveal radius
// that clips the view through its RevealFrameLayout parent and reports to its AnimatorListeners.
package io.codetail.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.Interpolator;

import io.codetail.widget.RevealFrameLayout;

public class SupportAnimator {

	public interface AnimatorListener {
		void onAnimationStart();

		void onAnimationEnd();

		void onAnimationCancel();

		void onAnimationRepeat();
	}

	private final ValueAnimator animator;

	SupportAnimator(final View target, final int centerX, final int centerY, float startRadius, float endRadius) {
		animator = ValueAnimator.ofFloat(startRadius, endRadius);
		// Only a target inside a RevealFrameLayout gets clipped; under any other parent this
		// animator just runs its values and clips nothing, whereas the library's pre-Lollipop path
		// throws IllegalArgumentException.
		if (target.getParent() instanceof RevealFrameLayout) {
			final RevealFrameLayout parent = (RevealFrameLayout) target.getParent();
			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					parent.setRevealClip(target, centerX, centerY, (Float) animation.getAnimatedValue());
				}
			});
			animator.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					parent.setRevealClip(target, 0, 0, -1);
				}
			});
		}
	}

	public void setInterpolator(Interpolator interpolator) {
		animator.setInterpolator(interpolator);
	}

	public void setDuration(int duration) {
		animator.setDuration(duration);
	}

	public void start() {
		animator.start();
	}

	public void addListener(final AnimatorListener listener) {
		animator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
				listener.onAnimationStart();
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				listener.onAnimationEnd();
			}

			@Override
			public void onAnimationCancel(Animator animation) {
				listener.onAnimationCancel();
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
				listener.onAnimationRepeat();
			}
		});
	}
}

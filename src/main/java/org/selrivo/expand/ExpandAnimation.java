/*
 * Slides a view in or out by animating its bottom margin, with the direction fixed by the view's
 * visibility at construction. The view must have MarginLayoutParams. It is made visible at once so
 * the slide can be seen, and it is hidden only when a hide animation reaches its end.
 */
package org.selrivo.expand;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * 上下滑动显示/隐藏 view 的动画 (改变 bottomMargin):
 * view 显示中则从当前 bottomMargin 滑到 -height, 结束后 GONE;
 * 否则 (GONE, bottomMargin 为 -height) 先 VISIBLE, 再滑到 0.
 */
public class ExpandAnimation extends Animation {
	private View mAnimatedView;
	private ViewGroup.MarginLayoutParams mViewLayoutParams;
	private int mMarginStart, mMarginEnd;
	private boolean mHideAtEnd = false;
	private boolean mWereEndedAlready = false;

	public ExpandAnimation(View view, int duration) {
		setDuration(duration);
		mAnimatedView = view;
		mViewLayoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();

		// 显示中则本次动画为隐藏
		mHideAtEnd = (view.getVisibility() == View.VISIBLE);

		mMarginStart = mViewLayoutParams.bottomMargin;
		// The hide target uses the height at construction. A view not yet laid out has height 0,
		// so its target margin is 0.
		mMarginEnd = mHideAtEnd ? (0 - view.getHeight()) : 0;

		view.setVisibility(View.VISIBLE);
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		super.applyTransformation(interpolatedTime, t);

		// Intermediate frames interpolate linearly between start and end. For example, start 0 and
		// end -200 at time 0.25 gives -50.
		if (interpolatedTime < 1.0f) {
			mViewLayoutParams.bottomMargin = mMarginStart
					+ (int) ((mMarginEnd - mMarginStart) * interpolatedTime);
			mAnimatedView.requestLayout();
		} else if (!mWereEndedAlready) {
			mViewLayoutParams.bottomMargin = mMarginEnd;
			mAnimatedView.requestLayout();

			if (mHideAtEnd) {
				mAnimatedView.setVisibility(View.GONE);
			}
			mWereEndedAlready = true;
		}
	}
}

/*
 * Builds a TranslateAnimation from start and end x and y deltas.
 */
package com.velvetor.animutil;

import android.view.animation.TranslateAnimation;

public class AnimUtils {

	public TranslateAnimation TranslateAnim(float x, float toX, float y,
			float toY) {
		return new TranslateAnimation(x, toX, y, toY);
	}
}

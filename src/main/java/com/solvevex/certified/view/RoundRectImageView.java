/*
 * Clips an ImageView's drawing to a rounded rectangle covering the whole view.
 */
package com.solvevex.certified.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆角矩形头像
 */
public class RoundRectImageView extends ImageView {
	private final Path clip = new Path();

	public RoundRectImageView(Context context) {
		super(context);
	}

	public RoundRectImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The corner radius is one-eighth of the shorter side, so a 160x80 view gets radius 10;
		// the path is rebuilt on each draw to follow size changes.
		float radius = Math.min(getWidth(), getHeight()) / 8f;
		clip.reset();
		clip.addRoundRect(new RectF(0, 0, getWidth(), getHeight()), radius, radius, Path.Direction.CW);
		canvas.clipPath(clip);
		super.onDraw(canvas);
	}
}

/*
 * Draws just the small triangular pointer of a chat bubble, on the side chosen by the sender type.
 * For Others it points left from x 0, and for Self it points right at the measured width. Each
 * draw outlines a triangle with the border paint, then fills a second triangle inset by a few
 * pixels with the fill paint, in the sender's colour. onMeasure stores the width that the
 * right-side triangle needs, and setMessageSenderType switches the side and redraws.
 */
package com.belbelio.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.belbelio.android.R;
import com.belbelio.android.util.Utility;
import com.zalteria.sdk.android.ZKMessage;

public class ZalteriaMessageBubble extends View {

	//draw triangle
	private int mWidth = 0;
	/**
	 * These defaults are overwritten in init by dp-converted sizes, so only the values set there
	 * reach onDraw.
	 */
	private int mTriangleLength = 5;
	private int mStartHeight = 25;
	private int mTriBaseHeight = 10;
	private Paint mPaints;
	private Paint mTriBorderPaints;
	private int mStokeColor;
	RectF mBounds;
	private int mBgColor;
	private int mReceiveColor;
	//other
	private ZKMessage.ZKMessageSenderType mMessageSenderType = ZKMessage.ZKMessageSenderType.Self;

	public ZalteriaMessageBubble(Context context) {
		super(context);
		init(context);
	}

	public ZalteriaMessageBubble(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ZalteriaMessageBubble(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * An EXACTLY spec returns its size. AT_MOST and UNSPECIFIED both return a fixed 50 px, even
	 * when an AT_MOST limit is smaller.
	 */
	private int measureDimension(int measureSpec) {
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		if (specMode == MeasureSpec.EXACTLY) {
			result = specSize;
		} else {
			result = 50;
		}
		return result;
	}

	public void init(Context context) {
		mStokeColor = Utility.getResource().getColor(R.color.white);
		mBgColor = Utility.getResource().getColor(R.color.msg_box_bg);
		mReceiveColor = Utility.getResource().getColor(R.color.white);
		// Sizes are converted from dp so the pointer keeps its shape across screen densities. At
		// density 1 they are 8, 15 and 10 px.
		mTriangleLength = (int) Utility.convertDpToPixel(8);
		mStartHeight = (int) Utility.convertDpToPixel(15);
		mTriBaseHeight = (int) Utility.convertDpToPixel(10);
		mPaints = new Paint();
		mPaints.setAntiAlias(true);
		mPaints.setAlpha(255);
		mPaints.setStyle(Paint.Style.FILL_AND_STROKE);
		mPaints.setStrokeCap(Paint.Cap.BUTT);
		mPaints.setColor(Color.RED);

		mTriBorderPaints = new Paint();
		mTriBorderPaints.setAntiAlias(true);
		mTriBorderPaints.setAlpha(128);
		mTriBorderPaints.setStyle(Paint.Style.STROKE);
		mTriBorderPaints.setStrokeCap(Paint.Cap.ROUND);
		mTriBorderPaints.setColor(mStokeColor);

	}

	@Override
	protected void onDraw(Canvas canvas) {
		Path path = new Path();
		path.setFillType(Path.FillType.EVEN_ODD);
		if (mMessageSenderType == ZKMessage.ZKMessageSenderType.Others) {
			// draw border
			mPaints.setColor(mReceiveColor);
			// Left-pointing case at density 1: base edge from (8,15) to (8,25) and tip at (0,20).
			// The filled triangle below sits at x 10 with its tip at x 3, so the outline shows
			// around it.
			path.moveTo(mTriangleLength, mStartHeight);
			path.lineTo(0, mStartHeight + mTriBaseHeight / 2);
			path.lineTo(mTriangleLength, mStartHeight + mTriBaseHeight);
			path.lineTo(mTriangleLength, mStartHeight);
			path.close();
			canvas.drawPath(path, mTriBorderPaints);
			// inner color
			Path pathBord = new Path();
			pathBord.setFillType(Path.FillType.EVEN_ODD);
			pathBord.moveTo(mTriangleLength + 2, mStartHeight);
			pathBord.lineTo(3, mStartHeight + mTriBaseHeight / 2);
			pathBord.lineTo(mTriangleLength + 2, mStartHeight + mTriBaseHeight);
			pathBord.lineTo(mTriangleLength + 2, mStartHeight);
			pathBord.close();
			canvas.drawPath(pathBord, mPaints);
		} else {
			// self
			mPaints.setColor(mBgColor);
			// Mirror of the left case, measured from mWidth. With a width of 50 the base is at x
			// 42 and the tip at (50,20). mWidth stays 0 until onMeasure has run.
			path.moveTo(mWidth - mTriangleLength, mStartHeight);
			path.lineTo(mWidth, mStartHeight + mTriBaseHeight / 2);
			path.lineTo(mWidth - mTriangleLength, mStartHeight + mTriBaseHeight);
			path.lineTo(mWidth - mTriangleLength, mStartHeight);
			path.close();
			canvas.drawPath(path, mTriBorderPaints);

			Path pathBord = new Path();
			pathBord.setFillType(Path.FillType.EVEN_ODD);
			pathBord.moveTo((mWidth - (mTriangleLength + 2)), mStartHeight);
			pathBord.lineTo(mWidth - 3, mStartHeight + mTriBaseHeight / 2);
			pathBord.lineTo((mWidth - (mTriangleLength + 2)), mStartHeight + mTriBaseHeight);
			pathBord.lineTo((mWidth - (mTriangleLength + 2)), mStartHeight);
			pathBord.close();
			canvas.drawPath(pathBord, mPaints);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = measureDimension(widthMeasureSpec);
		int height = measureDimension(heightMeasureSpec);
		// Kept because onDraw places the right-pointing triangle relative to this width, not the
		// canvas width.
		mWidth = width;
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		mBounds = new RectF(0, 0, w - 13, h);
	}

	/**
	 * Invalidating makes the next onDraw pick the new side and colour.
	 */
	public void setMessageSenderType(ZKMessage.ZKMessageSenderType messageSenderType) {
		this.mMessageSenderType = messageSenderType;
		invalidate();
	}
}

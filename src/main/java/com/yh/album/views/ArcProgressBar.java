/*
 * Draws a circular progress indicator: a filled disc, a ring arc that sweeps clockwise from the
 * top in proportion to progress out of max, and the percentage text centred inside. Sizes and
 * colours come from the ArcProgressBar styleable attributes in the constructor, and the paints are
 * built once from them. setProgress stores the value and requests a redraw from any thread.
 */
package com.yh.album.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.yh.album.R;

public class ArcProgressBar extends View {
	/**
	 * Fixed at 100 with no setter, so progress is in effect a percentage.
	 */
	private int max = 100;
	private int progress;
	private Paint bgPaint;
	private Paint arcPaint;
	private Paint textPaint;

	private int bgColor;
	private int arcColor;
	private int textColor;

	private int centerX;
	private int centerY;
	
	private float radius;
	private float arcRadius;
	private float strokeWidth;
	private float textHeight;
	private float textWidth;

	public ArcProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttributes(context, attrs);
		initPaints();
	}

	private void initAttributes(Context context, AttributeSet attrs) {
		TypedArray attr = context.getTheme().obtainStyledAttributes(attrs,R.styleable.ArcProgressBar, 0, 0);
		radius = attr.getDimension(R.styleable.ArcProgressBar_arcRadius, 80);
		strokeWidth = attr.getDimension(R.styleable.ArcProgressBar_arcStrokeWidth, 10);
		bgColor = attr.getColor(R.styleable.ArcProgressBar_arcBgColor, Color.WHITE);
		arcColor = attr.getColor(R.styleable.ArcProgressBar_arcColor, Color.WHITE);
		textColor = attr.getColor(R.styleable.ArcProgressBar_arcTextColor, Color.WHITE);
		// The stroke is centred on the arc's path, so moving the path half a stroke beyond the
		// disc puts the ring just outside the disc edge. For example, radius 80 and stroke 10 give
		// arcRadius 85, so the ring covers 80 to 90.
		arcRadius = radius + strokeWidth / 2;
		// The TypedArray must be recycled after reading, and every value is copied into a field
		// before this call.
		attr.recycle();
	}

	private void initPaints() {
		bgPaint = new Paint();
		bgPaint.setAntiAlias(true);
		bgPaint.setColor(bgColor);
		bgPaint.setStyle(Paint.Style.FILL);
		
		arcPaint = new Paint();
		arcPaint.setAntiAlias(true);
		arcPaint.setColor(arcColor);
		arcPaint.setStyle(Paint.Style.STROKE);
		arcPaint.setStrokeWidth(strokeWidth);
		
		textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setColor(textColor);
		// Text size is two thirds of the disc radius, for example about 53.3 px for radius 80.
		textPaint.setTextSize(radius * 2 / 3);
		FontMetrics fm = textPaint.getFontMetrics();
		// Full line height from ascent to descent, rounded up. onDraw shifts the baseline down by
		// a quarter of it so the digits look vertically centred.
		textHeight = (int) Math.ceil(fm.descent - fm.ascent);
	}

	@Override
	protected void onDraw(Canvas canvas){
		// The centre is recomputed on every draw, so the view follows size changes without an
		// onSizeChanged hook.
		centerX = getWidth() / 2;
		centerY = getHeight() / 2;
		canvas.drawCircle(centerX, centerY, radius, bgPaint);
		// Zero or negative progress draws only the background disc, with no arc and no text.
		if(progress > 0){
			RectF oval = new RectF();
			oval.left = (centerX - arcRadius);
			oval.top = (centerY - arcRadius);
			// right works out to centerX + arcRadius, so the oval is the square bounding the
			// ring's centre line.
			oval.right = arcRadius * 2 + (centerX - arcRadius);
			oval.bottom = arcRadius * 2 + (centerY - arcRadius);
			// -90 degrees starts at twelve o'clock. The float cast avoids integer division, so
			// progress 25 gives a sweep of 360 * 0.25 = 90 degrees. Values above max sweep past a
			// full circle.
			canvas.drawArc(oval, -90, 360 * (progress / (float) max), false, arcPaint);
			String text = progress + "%";
			textWidth = textPaint.measureText(text, 0, text.length());   
			// Subtracting half the measured width centres the text horizontally.
			canvas.drawText(text, (centerX) - textWidth / 2,(centerY)+textHeight/4, textPaint);
		}
	}
	public void setProgress(int progress){
		this.progress = progress;
		// Unlike invalidate, postInvalidate may be called from a non-UI thread.
		postInvalidate();
	}
}

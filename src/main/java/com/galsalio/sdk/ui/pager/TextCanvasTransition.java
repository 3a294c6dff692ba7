/*
 * Draws text on the pager canvas for one page, moving between two positions and optionally fading
 * as the page offset goes from 0 to 1. Positions are fractions of the canvas width and height.
 * Single-line text is drawn straight from the paint. After setWidth, the text wraps in a
 * StaticLayout whose width is a fraction of the canvas width; the layout is rebuilt when it is
 * missing, when the alpha animates, or when that width changes.
 */
package com.galsalio.sdk.ui.pager;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

public class TextCanvasTransition implements CanvasTransition {

	private String text;
	private PointF startPos = new PointF();
	private PointF endPos = new PointF();
	private Paint paint;
	private int page;
	private float startAlpha = 1f;
	private float endAlpha = 1f;
	
	private StaticLayout layout;
	private boolean multiline = false;
	private int width = 0;
	private float widthPerc;
	
	public TextCanvasTransition(int page, String text, int textHeight, int textColor, boolean bold, boolean underline, Paint.Align align) {
		this.page = page;
		this.text = text;
		
		paint = new Paint();
		paint.setTextAlign(align);
		paint.setTextSize(textHeight);
		paint.setColor(textColor);
		// setColor also sets alpha from the colour, so full opacity is forced back afterwards.
		paint.setAlpha(255);
		
		if (bold)
			paint.setTypeface(Typeface.DEFAULT_BOLD);
		else
			setTypefaceLight();

		if (underline)
			paint.setUnderlineText(underline);
		else
			paint.setUnderlineText(underline);
		
		paint.setAntiAlias(true);
	}

	/**
	 * The given Paint is stored as is, so later alpha and typeface changes apply to the caller's
	 * object.
	 */
	public TextCanvasTransition(int page, String text, Paint paint) {
		this.page = page;
		this.text = text;
		this.paint = paint;
	}
	
	public void setTypefaceLight() {
		paint.setTypeface(Typeface.create(
				"sans-serif-light", Typeface.NORMAL));
	}

	public void drawToCanvas(Canvas canvas, int page, float pageOffset) {
		// Only the matching page draws; pageOffset is the progress towards the next page.
		if (page == this.page) {
			boolean isLayoutDirty = false;
			if (layout == null)
				isLayoutDirty = true;
			
			// The layout holds a TextPaint copy of the paint, so a changed alpha needs a rebuilt
			// layout.
			if (startAlpha != endAlpha) {
				float alpha = interp(startAlpha, endAlpha, pageOffset);
				paint.setAlpha(Math.round(alpha * 255f));
				isLayoutDirty = true;
			}
			
			if (multiline) {
				int newWidth = Math.round(canvas.getWidth() * widthPerc);
				if (newWidth != width) {
					width = newWidth;
					isLayoutDirty = true;
				}
			}
			
			// startPos.x 0.1, endPos.x 0.5 and offset 0.5 give 0.3 of the canvas width.
			float x = interp(startPos.x, endPos.x, pageOffset) * canvas.getWidth();
			float y = interp(startPos.y, endPos.y, pageOffset) * canvas.getHeight();
			
			if (multiline) {
				if (isLayoutDirty)
					generateLayout();
				
				// The translate puts the layout's top-left at (x, y), whereas drawText below
				// treats y as the baseline.
				canvas.save();
				canvas.translate(x, y);
				layout.draw(canvas);
				canvas.restore();
			} else {
			    canvas.drawText(text, x, y, paint);
			}
		}
	}
	
	private void generateLayout() {
		layout = new StaticLayout(text, new TextPaint(paint), width, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
	}
	
	private float interp(float start, float end, float pos) {
		// Linear blend: pos 0 gives start and 1 gives end; 0.25 between 0 and 8 gives 2.
		return start * (1f - pos) + end * pos;
	}
	
	/** @param startPos relative screen percentage position for upper left of text
	 *  @param endPos   relative screen percentage position for upper left of text
	 */
	public void setPosition(PointF startPos, PointF endPos) {
		this.startPos = startPos;
		this.endPos = endPos;
	}
	
	/** @param w of the screen width to allow for multiline text
	 */
	public void setWidth(float w) {
		// Switches to wrapped text; the pixel width is worked out at draw time from the canvas.
		this.multiline = true;
		this.widthPerc = w;
	}
	
	public void setAlpha(float startAlpha, float endAlpha) {
		this.startAlpha = startAlpha;
		this.endAlpha = endAlpha;
		// The start alpha is applied now, so text whose alpha does not animate is drawn at that
		// value.
		paint.setAlpha(Math.round(startAlpha * 255f));
	}

	public boolean isAnimating() {
		return false;
	}
}

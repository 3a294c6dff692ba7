package com.galsalio.sdk.ui.widgets;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

/**
 * Draws compressed audio levels. Each level is the height of the max amplitude, and to make for a full wave has maximum as
 * top and bottom. The line height is height divided by two (as it is mirrored to create the wave effect).
 * Width is expanded / compressed to fit {@link #w}.
 */
public class NeverEndingCanvas {
	private static final String TAG = "NeverEndingCanvas";
	
	private static final int LISTENING = 0;
	private static final int RECORDING = 1;
	private static final int PLAYBACK = 2;
	
	/**
	 * curX keeps counting past this value. Every read and write takes positions modulo
	 * BUFFER_SIZE, so only the newest 4096 levels are held.
	 */
	private static final int BUFFER_SIZE = 4096;
	private int displayMode = LISTENING;
	
	/** Width and height dimensions of the canvas */
	private int w;
	private int h;
	
	/** Levels and their line heights, used as a ring buffer. */
	private double[] values;
	private short[] lineHeights;
	
	private Paint linePaint;
	
    private Paint pathPaint;
    private Path shapePath;
	/**
	 * This is the count of levels added so far, not a wrapped index.
	 */
	private int curX;
	private int playbackPosition;
	/**
	 * The value is -1 after clear(). Recorded levels are only read in recording or playback mode.
	 */
	private int recordStartX;
	
	private int defaultColor;
	private int recordingColor;
	private int playbackColor;

	
	
	
	public NeverEndingCanvas(int width, int height) {
		super();
		this.w = width;
		this.h = height;
		this.curX = 0;
		values = new double[BUFFER_SIZE];
		lineHeights = new short[BUFFER_SIZE];
		linePaint = new Paint();
		// defaultColor is still 0 (fully transparent) here. Colors are applied to the paints at
		// draw time, after setColors.
		linePaint.setColor(defaultColor);

		pathPaint = new Paint();
		pathPaint.setColor(defaultColor);
		pathPaint.setStyle(Paint.Style.FILL);
		shapePath = new Path();
		
		displayMode = LISTENING;
	}
	
	public void setColors(int defaultColor, int recordingColor, int playbackColor) {
        this.defaultColor = defaultColor;
        this.recordingColor = recordingColor;
        this.playbackColor = playbackColor;
	}
	
	public void setSize(int w, int h) {
		this.w = w;
		this.h = h;
		// Recalculate line heights incase the height of the canvas has changed
		for(int i = 0; i < BUFFER_SIZE && i < curX; i++) {
			// For example, a value of 0.5 on a 200 px canvas gives a 50 px half-line, drawn both
			// above and below midY.
			lineHeights[i] = (short) (values[i] * (double) h / 2.0);
		}
	}
	
	public void setRecordedLevels(double[] newValues) {
		recordStartX = 0;
		if(newValues != null) {
			// Levels beyond BUFFER_SIZE are dropped.
			curX = Math.min(newValues.length, BUFFER_SIZE);
			for(int i = 0; i < curX; i++) {
				values[i] = newValues[i];
				lineHeights[i] = (short) (values[i] * (double) h / 2.0);
			}
			setPlaybackMode();
		}
	}
	
	public double[] getRecordedLevels() {
		if(!hasRecording()) return null;
		
		int numLevels = Math.min(curX - recordStartX, BUFFER_SIZE);
		double[] recordedLevels = new double[numLevels];
		for(int i = 0; i < numLevels; i++) {
			recordedLevels[i] = values[(curX - numLevels + i) % BUFFER_SIZE];
		}
		
		return recordedLevels;
	}
	
	
	
	
	/**
	 * Resets the "live" view for new recordings.
	 */
	public void clear() {
		curX = 0;
		recordStartX = -1;
		displayMode = LISTENING;
	}
	
	public void startRecording() {
		// Starting from listening keeps the live levels, so the recording continues the same wave.
		// From any other mode, the buffer restarts at 0.
		if(displayMode != LISTENING) {
			curX = 0;
		}
		recordStartX = curX;
		displayMode = RECORDING;
	}
	
	public void setPlaybackPercent(float percent) {
		// The ending of a recording will no longer change, but the live updates still will
		// so grab a copy at the time this function is called.
		int recordEndX = curX;
		if(percent <= 0) {
			playbackPosition = -1;
		} else if(percent >= 1) {
			playbackPosition = recordEndX;
		} else {
			int recordDuration = recordEndX - recordStartX;
			// For example, with a recording from 100 to 300 and percent 0.25, playbackPosition is
			// 150.
			int offset = (int) ((float) recordDuration * percent);
			playbackPosition = recordStartX + offset;
		}
	}
	
	public void setPlaybackMode() {
		
		displayMode = PLAYBACK;
		playbackPosition = -1;
	}
	
	
	public void destroy() {
		values = null;
		lineHeights = null;
	}
	
	
	private boolean hasRecording() {
		return displayMode == RECORDING || displayMode == PLAYBACK;
	}
	
	public void addLevel(double level) {
		// Scale original non-linear value up to be more linear, 
		double value = Math.pow(level, .75) * 2.0;
		if(value < 0) {
			value = 0;
		}
		if(value > 1) {
			value = 1;
		}

		values[curX % BUFFER_SIZE] = value;
		
		// To make the line from the mid point we need to draw it twice the value in both positions
		short lineHeight = (short) (h * value / 2.0);
		// make sure there will be some line!
		if(lineHeight == 0) lineHeight = 1;
		lineHeights[curX % BUFFER_SIZE] = lineHeight;
		curX++;
		
	}

	public void drawToCanvas(Canvas c) {
		int regionStart = 0, regionEnd = 0;
		if(displayMode == LISTENING) {
			// Listening mode, just draw the appropriate size for the last w values
			regionEnd = Math.max(curX, w);
			regionStart = regionEnd - w;
			
		} else if(displayMode == RECORDING) {
			// Recording mode, draw the lines as appropriate
			regionEnd = Math.max(curX, w);
			// make sure if a recording is shorter than the drawable width it will still be shown
			regionStart = Math.min(regionEnd - w, recordStartX);
			
			
		} else if(displayMode == PLAYBACK) {
			// Playback mode
			regionStart = recordStartX;
			regionEnd = curX;
		}
		
		drawToCanvas(c, regionStart, regionEnd);
	}
	
	public void drawToCanvasZoomToRecording(Canvas c, float interpolate) {
		int recordEndX = curX; // locked up copy for the live stuff
		
		int regionEnd = Math.max(curX, w);
		int regionStart = Math.min(regionEnd - w, recordStartX);
		int interpolatedStart;
		int interpolatedEnd;
		
		if(interpolate <= 0) {
			interpolatedStart = regionStart;
			interpolatedEnd = regionEnd;
		} else if(interpolate >= 1) {
			interpolatedStart = recordStartX;
			interpolatedEnd = recordEndX;
		} else {
			// This is a linear blend. With interpolate 0.5, regionStart 0 and recordStartX 100,
			// the start is 50.
			interpolatedStart = Math.round(recordStartX * interpolate + regionStart * (1 - interpolate));
			interpolatedEnd = Math.round(recordEndX * interpolate + regionEnd * (1 - interpolate));
		}
			
		drawToCanvas(c, interpolatedStart, interpolatedEnd);
	}
	
    private void drawToCanvas(Canvas c, int regionStart, int regionEnd) {
    	int midY = h / 2;
		
		// Draw the w values between regionStart and regionEnd-1 inclusive,
		// after clamping the region to non-negative positions.
		if(regionStart < 0) regionStart = 0;
		if(regionEnd < 0) regionEnd = 0;

		int regionWidth = regionEnd - regionStart;
		boolean equalWidths = (regionWidth == w);

		// With at least as many levels as pixels, one level is sampled per pixel. For example,
		// width 600 on w 300 uses every second level. With fewer levels than pixels, they are
		// stretched into filled paths instead.
		if(regionWidth >= w) {
			// draw each x position.
			if(displayMode == PLAYBACK) {
				linePaint.setColor(playbackColor);
			} else {
				linePaint.setColor(defaultColor);
			}
			

			for(int x = 0; x < w; x++) {
				int pos = equalWidths ? x + regionStart : x * regionWidth / w + regionStart;
				// Positions at or past curX hold no data yet.
				if(pos >= curX) break;
				if(pos < 0) continue;
				
				int lineHeight = lineHeights[pos % BUFFER_SIZE];

				// Positions only increase, so the color switches once and then stays. In playback,
				// pixels before playbackPosition use playbackColor and those from it on use
				// recordingColor.
				if(displayMode == RECORDING && pos >= recordStartX && linePaint.getColor() != recordingColor) {
					linePaint.setColor(recordingColor);
				} else if(displayMode == PLAYBACK && pos >= playbackPosition && linePaint.getColor() != recordingColor) {
					linePaint.setColor(recordingColor);
				}
				
				// draw the appropriate line height
				c.drawLine(x, midY - lineHeight, x, midY + lineHeight, linePaint);
			}

		} else if(regionWidth < w) {
			if(displayMode == LISTENING) {
				drawPath(c, regionStart, regionEnd, regionStart, curX, defaultColor);
				
			} else if(displayMode == RECORDING) {
				if(recordStartX > regionStart) {
					// there was some listening time as well
					drawPath(c, regionStart, regionEnd, regionStart, recordStartX, defaultColor);
				}
				// The rest is recording time (to the end of the data)
				if(curX > recordStartX) {
					drawPath(c, regionStart, regionEnd, recordStartX, curX, recordingColor);
				}
				
			} else if(displayMode == PLAYBACK) {
				
				if(playbackPosition <= recordStartX) {
					// not started playing, all recording color
					drawPath(c, regionStart, regionEnd, recordingColor);
					
				} else {
					// it's playing, so draw playback color with the recording after it
					drawPath(c, regionStart, regionEnd, recordStartX, playbackPosition, playbackColor);
					drawPath(c, regionStart, regionEnd, playbackPosition, curX, recordingColor);
				}
			}
		} 
	
    }
    
    private void drawPath(Canvas c, int regionStart, int regionEnd, int color) {
		pathPaint.setColor(color);
		c.drawPath(getPath(regionStart, regionEnd, 0, w, false, false), pathPaint);
    }
    
    private void drawPath(Canvas c, int regionStart, int regionEnd, int subregionStart, int subregionEnd, int color) {
		pathPaint.setColor(color);
		// Calculate path start and stop
		float stretchFactor = (float) w / (float) (regionEnd - regionStart);
		float startX = (subregionStart - regionStart) * stretchFactor;
		float endX = (subregionEnd - regionStart) * stretchFactor;

		// Interpolate the stretch area endpoints (starting and ending heights) if this is an 
		// interior stretch for continuity.
		c.drawPath(getPath(subregionStart, subregionEnd, startX, endX, subregionStart != regionStart, subregionEnd != regionEnd), pathPaint);
    }
    
    
    /** Makes a path from regionStart to regionEnd drawn from startX to endX in canvas pixel space. */
    private Path getPath(int regionStart, int regionEnd, float startX, float endX, boolean interpolateStart, boolean interpolateEnd) {
    	int midY = h/2;
    	
		float stretchFactor = (endX - startX) / (float) (regionEnd - regionStart);
		// The 0.5 places each level at the centre of its slot.
		float addX = startX + (0.5f - regionStart) * stretchFactor;
		float height0 = getHeight(regionStart);
		if(interpolateStart) {
			// Interior edges average with the neighbour, so adjacent colored paths meet at the
			// same height.
			height0 = .5f * (height0 + getHeight(regionStart - 1));
		}
		float heightEnd1 = getHeight(regionEnd-1);
		if(interpolateEnd) {
			heightEnd1 = .5f * (heightEnd1 + getHeight(regionEnd));
		}
		
		// The path is shared, so each result must be drawn before the next getPath call.
		shapePath.reset();
		shapePath.moveTo(startX, midY - height0);
		
		int pos;
		float x;
		int lineHeight;
		// top segment (top-left corner and right along top)
		for(pos = regionStart; pos < regionEnd; pos++) {
			x = stretchFactor * pos + addX;
			lineHeight = getHeight(pos);
			shapePath.lineTo(x, midY - lineHeight);
		}
		shapePath.lineTo(endX, midY - heightEnd1);

		// right segment (top-right corner and bottom-right corner)
		shapePath.lineTo(endX, midY + heightEnd1);
		
		// bottom segment (bottom-right corner and back left)
		for(pos = regionEnd - 1; pos >= regionStart; pos--) {
			x = stretchFactor * pos + addX;
			lineHeight = getHeight(pos);
			shapePath.lineTo(x, midY + lineHeight);
		}
		shapePath.lineTo(startX, midY + height0);
		
		return shapePath;
    }
	
	private short getHeight(int pos) {
		// Clamps the regionStart - 1 lookup at position 0.
		if(pos < 0) pos = 0;
		return lineHeights[pos % BUFFER_SIZE];
	}
    
}

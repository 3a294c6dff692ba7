/*
 * Draws a crop overlay over the view: a translucent mask outside the frame rectangle, a thin
 * border, two bars at each corner, a dashed four-sided outline and an optional character bitmap.
 * onLayout sets mFrame to the view's size at the origin, then updateLayout scales the outline
 * points and the character's target rectangle to that frame and requests a redraw. onDraw only
 * reads the geometry updateLayout stored, so a frame change shows only after updateLayout runs
 * again. Each corner bar sits mBorderPadding inside the frame, is mBorderWidth thick and reaches
 * mBorderLength from the frame edge.
 */
package com.galsalio.sdk.ui.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.logging.Log;

public class CropSceneView extends EmptySceneView {
    private static final String TAG = "Galsalio.CropSceneView";
    private int mCanvasWidth; //canvas Width
    private int mCanvasHeight;//canvas Height
    private Bitmap mCharacter;

    /**
     * Reference space for mLinePointsInFrame: the points are written in 640x360 coordinates and
     * scaled to the real frame by updateLayout.
     */
    private final RectF mLinePointsFrame = new RectF(0, 0, 640, 360);
    /**
     * Four x,y pairs, joined in this order and back to the first by onDraw to form a closed
     * four-sided outline.
     */
    private final float[] mLinePointsInFrame = {
            //     x,    y
                    130, 260,
                    545, 260,
                    623, 343,
                    17, 343,
    };
    /**
     * Scaled pixel copy of the four points, in the same x,y order; rewritten by each updateLayout
     * and read by onDraw.
     */
    private float[] mLinePoints = new float[8];

    private static final int FRAME_OPACITY = 160;
    private RectF mFrame = new RectF();//view frame
    /**
     * Bitmap bounds at the origin, used as the source rectangle for mCharacterMatrix.
     */
    private RectF characterBitmapDimensions = new RectF();
    private Matrix mCharacterMatrix = new Matrix();
    private final Paint mOverlayStyle;
    private final Paint mLineStyle;
    private int mMaskColor = 0xFF3F3F3F;
    private final Paint mCornerStyle;
    private int mFrameColor = 0xFF000000;
    private final Paint mBorderStyle;
    private int mLaserColor = 0xFF70BB33;
    private float mBorderPadding; //distance of corner marks from border
    private float mBorderWidth; //thickness of corner marks
    private float mBorderLength; //length of corner marks
    private Matrix mMatrix = new Matrix();
    /**
     * Target rectangle for the character bitmap in view pixels.
     */
    private RectF mCharacterPreview = new RectF();

    public CropSceneView(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);
        Resources resources = getResources();

        // applyDimension multiplies dp by screen density: at density 2.0, 3dp becomes 6px and 40dp
        // becomes 80px, so the corner marks keep their physical size on any screen.
        mBorderPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, resources.getDisplayMetrics());
        mBorderWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, resources.getDisplayMetrics());
        mBorderLength = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, resources.getDisplayMetrics());

        // Initialize the paints.
        mOverlayStyle = new Paint();
        mOverlayStyle.setColor(mMaskColor);
        // setAlpha must come after setColor, because setColor also replaces the alpha; the mask is
        // drawn at 160/255 opacity.
        mOverlayStyle.setAlpha(FRAME_OPACITY);

        mBorderStyle = new Paint();
        mBorderStyle.setColor(mFrameColor);
        mBorderStyle.setAlpha(255);

        mCornerStyle = new Paint();
        mCornerStyle.setColor(mLaserColor);
        mCornerStyle.setAlpha(255);

        // The outline is a 1dp white stroke dashed as 10dp drawn, 10dp skipped.
        float lineWidth =  TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, resources.getDisplayMetrics());
        float onLine =  TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, resources.getDisplayMetrics());
        float offLine = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, resources.getDisplayMetrics());

        mLineStyle = new Paint();
        mLineStyle.setARGB(255, 255, 255, 255);
        mLineStyle.setStyle(Paint.Style.STROKE);
        mLineStyle.setStrokeWidth(lineWidth);
        mLineStyle.setPathEffect(new DashPathEffect(new float[] { onLine, offLine }, 0));
    }

    public CropSceneView(Context context) {
        this(context, null);
    }

    public CropSceneView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The paints and mFrameColor change; the mMaskColor and mLaserColor fields keep their
     * values. No redraw is requested, so the change shows on the next draw.
     */
    public void setColors(int maskColor, int frameColor, int laserColor){
        // setColor takes maskColor's own alpha, so the FRAME_OPACITY set in the constructor
        // survives only if maskColor carries that alpha.
        mOverlayStyle.setColor(maskColor);
        // Kept in sync because onDraw reapplies mFrameColor to mBorderStyle on every draw.
        mFrameColor = frameColor;
        mBorderStyle.setColor(frameColor);
        mCornerStyle.setColor(laserColor);
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        Log.d(TAG, "onSizeChanged old="+ow+","+oh + "  new=" + w+","+h);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        Log.d(TAG, "onLayout "+left +","+top +" - "+right+","+bottom);
        //reset frame
        mFrame.set(left, top, right, bottom); //set bounds of mframe rectangle
        // Moves the frame into view-local coordinates: a view laid out at (100,50)-(740,410) gives
        // mFrame (0,0)-(640,360).
        mFrame.offsetTo(0, 0); //set left top corner at origin of canvas
        // Geometry is recomputed before the superclass lays out, using the new frame.
        updateLayout();
        super.onLayout(changed, left, top, right, bottom);
    }

    private void updateLayout() {
        //resize linePoints
        mMatrix.reset(); //reset the values
        // FILL scales x and y independently: for a 1280x720 frame both factors are 2, so (130,260)
        // becomes (260,520) and (17,343) becomes (34,686); other aspect ratios stretch the shape.
        mMatrix.setRectToRect(mLinePointsFrame, mFrame, Matrix.ScaleToFit.FILL);
        mMatrix.mapPoints(mLinePoints, mLinePointsInFrame);

        if( mCharacter != null ) {
            // The configured rectangle is scaled by frame width and height as fractions:
            // (0.25,0.5,0.75,1.0) on a 1280x720 frame gives (320,360,960,720).
            RectF iconPos = GalsalioContext.getInstance().getConfiguration().getCharacterPos();
            float mfWidth = mFrame.width();
            float mfHeight = mFrame.height();
            mCharacterPreview = new RectF(iconPos.left * mfWidth, iconPos.top * mfHeight, iconPos.right * mfWidth, iconPos.bottom * mfHeight);
            // After onLayout the frame's left and top are 0, so this offset only moves the
            // rectangle when mFrame was changed elsewhere.
            mCharacterPreview.offset(mFrame.left, mFrame.top); //offset the character rect  to layout within the frame
            mCharacterMatrix.reset();
            // CENTER keeps the aspect ratio: a 200x100 bitmap in a 640x360 preview scales by 3.2
            // to 640x320 and is centered with 20px above and below.
            mCharacterMatrix.setRectToRect(characterBitmapDimensions, mCharacterPreview, Matrix.ScaleToFit.CENTER);
        }
        invalidate();
    }


    @Override
    protected void onDraw(Canvas canvas) {
        // Canvas size is read on each draw so the mask bands reach the canvas edges.
        mCanvasWidth = canvas.getWidth(); //ui panel
        mCanvasHeight = canvas.getHeight(); //ui panel

        // Draw the exterior (i.e. outside the framing rect) darkened
        //Rect Left Top Right Bottom
        canvas.drawRect(0, 0, mCanvasWidth, mFrame.top, mOverlayStyle); //top
        // The side and bottom bands start one pixel past the frame's right and bottom edges, so
        // the frame's own pixels stay unmasked.
        canvas.drawRect(0, mFrame.top, mFrame.left, mFrame.bottom + 1, mOverlayStyle); //left
        canvas.drawRect(mFrame.right+1, mFrame.top, mCanvasWidth, mFrame.bottom + 1, mOverlayStyle); //right
        canvas.drawRect(0, mFrame.bottom+1, mCanvasWidth, mCanvasHeight, mOverlayStyle); //bottom

        mBorderStyle.setColor(mFrameColor);
        // The four border strips are 2px thick and lie inside the frame's edges.
        canvas.drawRect(mFrame.left, mFrame.top, mFrame.right + 1, mFrame.top + 2, mBorderStyle); //top
        canvas.drawRect(mFrame.left, mFrame.top + 2, mFrame.left + 2, mFrame.bottom - 1, mBorderStyle); //left
        canvas.drawRect(mFrame.right - 1, mFrame.top, mFrame.right + 1, mFrame.bottom - 1, mBorderStyle); //right
        canvas.drawRect(mFrame.left, mFrame.bottom - 1, mFrame.right + 1, mFrame.bottom + 1, mBorderStyle); //bottom

        //Border Corners need to follow the frame because it resizes
        // Thick border corners
        // Top left horizontal
        canvas.drawRect(mFrame.left + mBorderPadding, mFrame.top + mBorderPadding, mFrame.left + mBorderLength, mFrame.top + mBorderPadding + mBorderWidth, mCornerStyle);
        //Top left vertical
        canvas.drawRect(mFrame.left + mBorderPadding, mFrame.top + mBorderPadding, mFrame.left + mBorderPadding + mBorderWidth, mFrame.top + mBorderLength, mCornerStyle);
        //Top right horizontal
        canvas.drawRect(mFrame.right - mBorderLength, mFrame.top+mBorderPadding, mFrame.right - mBorderPadding, mFrame.top + mBorderPadding + mBorderWidth, mCornerStyle);
        //Top right vertical
        canvas.drawRect(mFrame.right - mBorderPadding - mBorderWidth, mFrame.top+mBorderPadding, mFrame.right - mBorderPadding, mFrame.top + mBorderLength, mCornerStyle);
        //Bottom left horizontal
        canvas.drawRect(mFrame.left + mBorderPadding, mFrame.bottom - mBorderLength, mFrame.left + mBorderPadding + mBorderWidth, mFrame.bottom - mBorderPadding , mCornerStyle);
        //Bottom left vertical
        canvas.drawRect(mFrame.left + mBorderPadding, mFrame.bottom - mBorderPadding - mBorderWidth , mFrame.left + mBorderLength, mFrame.bottom - mBorderPadding, mCornerStyle);
        //bottom right horizontal
        canvas.drawRect(mFrame.right - mBorderLength, mFrame.bottom - mBorderPadding - mBorderWidth, mFrame.right - mBorderPadding, mFrame.bottom - mBorderPadding, mCornerStyle);
        //bottom right vertical
        canvas.drawRect(mFrame.right - mBorderPadding - mBorderWidth, mFrame.bottom - mBorderLength, mFrame.right - mBorderPadding, mFrame.bottom - mBorderPadding, mCornerStyle);

        // Draw dashed lines
        Path path = new Path();
        // Draw linePoints
        for( int i = 0; i <= mLinePoints.length - 2; i+=2 ){
            // For i = 0, 2, 4, 6: i=0 moves to point 0 and lines to point 1; i=2 and i=4 repeat
            // the current point and extend to points 2 and 3; i=6 returns to point 0. The path is
            // never closed with close(), so the dash pattern runs straight through the last
            // corner.
            if(i == 6){ //last segment line
                path.lineTo(mLinePoints[i], mLinePoints[i+1]);
                path.lineTo(mLinePoints[0],mLinePoints[1]);
            }else{
                if( i == 0 ) //first segment line
                    path.moveTo(mLinePoints[i],mLinePoints[i+1]);
                else
                    path.lineTo(mLinePoints[i],mLinePoints[i+1]);
                path.lineTo(mLinePoints[i+2],mLinePoints[i+3]);
            }
        }
        //draw the path
        canvas.drawPath(path, mLineStyle);


        //Draw the image
        if( mCharacter != null ) {
            Log.d(TAG, "Drawing character");
            // Drawn last so the character sits above the mask, border and outline.
            canvas.drawBitmap(mCharacter, mCharacterMatrix, null);
        }

    }

    public void setCharacter(Bitmap bitmap ) {
        // A null or recycled bitmap is ignored and the previous character stays.
        if( bitmap == null || bitmap.isRecycled() ) return;
        mCharacter = bitmap;
        // Before the first onLayout mFrame is empty; the next onLayout recomputes the matrix from
        // the real frame.
        characterBitmapDimensions = new RectF(0,0,mCharacter.getWidth(), mCharacter.getHeight());
        updateLayout();
    }

    public RectF getFrameOverlay() {
        // Returns the live field, not a copy, so a caller's change alters what onDraw draws until
        // the next onLayout resets it.
        return mFrame;
    }
}

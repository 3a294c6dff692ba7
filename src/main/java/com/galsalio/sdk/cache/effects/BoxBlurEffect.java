/*
 * Blurs a bitmap with a separable box filter. A horizontal pass reads origin and writes running
 * averages into dest. A vertical pass then repeats the averaging on dest in place. Each pass keeps
 * per-channel running sums in acc and a ring of the last kernelSize pixels, so every pixel costs
 * one add and one subtract whatever the blur size.
 */
package com.galsalio.sdk.cache.effects;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

public class BoxBlurEffect implements BitmapEffect {
    
    private static final String TAG = "BoxBlurEffect";
    /**
     * Odd values are used as given and even values round up, so 4 and 5 both give a five-pixel
     * kernel; 0 or 1 gives a kernel of one, which copies the image.
     */
    private int blur;
    
    public BoxBlurEffect(int blur) {
        super();
        this.blur = blur;
    }

    @Override
    public Bitmap applyEffect(Bitmap original) {
        Bitmap dest = createDestinationBitmap(original);
        applyEffect(original, dest);
        return dest;
    }

    public Bitmap createDestinationBitmap(Bitmap original) {
        Bitmap dest = null;
        // With a null original, getWidth throws; the exception is logged and null returned, and
        // applyEffect then skips the null dest, so applyEffect(null) yields null.
        try {
            dest = Bitmap.createBitmap(original.getWidth(), original.getHeight(), Bitmap.Config.ARGB_8888);
        } catch (NullPointerException e) {
            Log.e(TAG, "could not create bitmap - "+e.toString());
            e.printStackTrace();
        }
        return dest;
    }

    public void applyEffect(Bitmap origin, Bitmap dest) {
        
        
        if(origin != null && dest!= null) {
            int kernelSize = (blur/2)*2+1;
            int ext = blur/2;
            
            int[] acc = new int[4];
            // Holds the channel values of the pixels currently in the window, so the one leaving
            // can be subtracted; ringPos is not reset between rows or columns, which works because
            // each slot is reread exactly kernelSize steps after it was written.
            short[][] ring = new short[kernelSize][4];
            int ringPos = 0;
            
            int w = dest.getWidth();
            int h = dest.getHeight();
            
            Log.d(TAG, "create "+w+","+h+"  recycled="+origin.isRecycled()+" mut="+origin.isMutable());
            
            for(int y=0; y<h; y++) {
                for(int i=0; i<4; i++) {
                    acc[i] = 0;
                }
                
                // Starting at -ext fills the window ahead of time, so at x=0 the sums already
                // cover pixels 0 to ext.
                for(int x=-ext; x<w; x++) {

                    // remove to old values
                    if(x > ext) {
                        // The slot at ringPos was written kernelSize steps earlier with pixel
                        // x-ext-1, the one just leaving the window; before x=ext+1 no such pixel
                        // was added in this row.
                        for(int i=0; i<4; i++)
                            acc[i] -= ring[ringPos][i];
                    }
                    
                    // add new values
                    if(x+ext < w) {
                        setBuffer(ring[ringPos], origin.getPixel(x+ext, y));
                        for(int i=0; i<4; i++)
                            acc[i] += ring[ringPos][i];
                    }
                    
                    // update pixel
                    if(x >= 0) {
                        // Sums are always divided by the full kernelSize, so missing pixels past
                        // the edge count as zero; with kernelSize 3, an edge pixel of a uniform
                        // image keeps two thirds of each channel, alpha included.
                        dest.setPixel(x, y, toColor(acc, kernelSize));
                    }
                    
                    ringPos++;
                    ringPos %= ring.length;
                    
               }
               
            }
            
            // Reading row y+ext ahead of the row being written, with earlier rows taken from the
            // ring, means no overwritten pixel of dest is ever read again.
            for(int x=0; x<w; x++) {
                for(int i=0; i<4; i++) {
                    acc[i] = 0;
                }
                
                for(int y=-ext; y<h; y++) {

                    // remove to old values
                    if(y > ext) {
                        for(int i=0; i<4; i++)
                            acc[i] -= ring[ringPos][i];
                    }
                    
                    // add new values
                    if(y+ext < h) {
                        setBuffer(ring[ringPos], dest.getPixel(x, y+ext));
                        for(int i=0; i<4; i++)
                            acc[i] += ring[ringPos][i];
                    }
                    
                    // update pixel
                    if(y >= 0) {
                        dest.setPixel(x, y, toColor(acc, kernelSize));
                    }
                    
                    ringPos++;
                    ringPos %= ring.length;
                    
               }
               
            }
            
        }
        
    }

    private void setBuffer(short[] ring, int pixel) {
        // Splits the pixel into alpha, red, green and blue, each 0 to 255.
        ring[0] = (short)Color.alpha(pixel);
        ring[1] = (short)((0xff0000 & pixel) >> 16);
        ring[2] = (short)((0x00ff00 & pixel) >> 8 );
        ring[3] = (short)(0x0000ff & pixel);
    }

    private int toColor(int[] avg, int size) {
        // Integer division truncates each channel average.
        return Color.argb(avg[0]/size, avg[1]/size, avg[2]/size, avg[3]/size);
    }
    
    public boolean canApplyInPlace() {
        // Both passes read ahead of the pixel they write and keep the passed values in the ring,
        // so origin and dest may be the same bitmap.
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + blur;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        BoxBlurEffect other = (BoxBlurEffect) obj;
        if (blur != other.blur)
            return false;
        return true;
    }

    
    
}

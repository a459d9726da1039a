/*
 * Draws a 256×256 plane of colours in which one channel is fixed and the other two run from 0 to
 * 255 along x and y. set_color renders the plane on a background thread into a bitmap, then asks
 * the view to redraw on the UI thread. onDraw stretches the bitmap to fill the view, and getPix
 * maps view coordinates back to bitmap pixels so a tap can read the colour under it.
 */
package com.brarinor.gcinfree;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class RGBColorView extends View {
    Bitmap bmp;
    Rect src, dst;
    Paint paint;
    /**
     * One bitmap pixel per channel value, 0 to 255.
     */
    final int CSZ = 256;
    Context act;
    Thread thread;
    int fixedChannel;
    /**
     * Values for fixedChannel, naming which channel stays constant across the plane.
     */
    static final int mR = 0, mG = 1, mB = 2;
    int fixedColor;

    public RGBColorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        bmp = Bitmap.createBitmap(CSZ, CSZ, Bitmap.Config.ARGB_8888);
        src = new Rect(0,0, CSZ, CSZ);
        dst = new Rect();
        init();
        act = context;
    }

    void init() {
        paint = new Paint();
        // one exact pixel per point: a new Paint anti-aliases, blending points with the old plane
        paint.setAntiAlias(false);
        paint.setColor(Color.RED);

        set_color(mR, 127);
    }

    /**
     * channel picks the fixed channel (mR, mG or mB) and fc is its 0–255 value. Any running render
     * is interrupted and joined first, so only one thread draws into bmp at a time.
     */
    void set_color(int channel, int fc) {

        fixedChannel = channel;
        fixedColor = fc;

        // read once: the render sets the field to null as it ends
        Thread t = thread;
        if (t != null) {
            t.interrupt();
            try {
                t.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Canvas canvas = new Canvas(bmp);

                for (int y=0; y < CSZ; y++) {
                    // Checked once per row, so an interrupted render stops within one row of 256
                    // points.
                    if (thread.isInterrupted()) return;
                    for (int x=0; x < CSZ; x++) {
                        int color;
                        if (fixedChannel==mR) {
                            // With red fixed, green grows to the right and blue grows upward.
                            color = Color.rgb(fixedColor, x, y);
                        } else if (fixedChannel==mG) {
                            color = Color.rgb(x, fixedColor, y);
                        } else {
                            color = Color.rgb(x, y, fixedColor);
                        }
                        paint.setColor(color);
                        // Rows are flipped so y = 0 lands on the bottom row 255 and higher values
                        // sit higher on screen.
                        canvas.drawPoint(x, (CSZ-1)-y, paint);
                    }
                }

                // invalidate must run on the UI thread, so the redraw request is posted there; the
                // Activity check is needed because runOnUiThread belongs to Activity.
                if (act instanceof Activity)
                    ((Activity)act).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        invalidate();
                    }
                });
                thread = null;
            }
        });
        thread.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (canvas!=null)
            super.onDraw(canvas);

        // Scaling the whole 256×256 source onto the view's full size stretches the plane to fill
        // it.
        dst.right = getWidth();
        dst.bottom = getHeight();
        dst.top = dst.left = 0;
        canvas.drawBitmap(bmp, src, dst, paint);
    }

    int getPix(int x, int y) {
        int vw = getWidth();
        int vh = getHeight();
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        // Scales view coordinates to bitmap coordinates; for a 512-pixel-wide view, x = 300
        // becomes 300 × 256 / 512 = 150.
        x = x * w / vw;
        y = y * h / vh;
        return bmp.getPixel(x,y);
    }
}

/*
 * Draws the keyboard over a flat user color or a user-chosen photo, and lets the user pan and
 * resize the part of the photo that is shown. The photo is decoded once into a static bitmap
 * shared by all views, from a file path or content URI, downsampled to about a million pixels and
 * turned upright from EXIF. load_bmp reads the saved crop origin and width for the current
 * orientation. The move and zoom methods change those fields and invalidate the view, onDraw
 * derives the crop height from the canvas aspect ratio and scales the crop onto the canvas before
 * the keys are drawn, and save stores the crop again.
 */
package com.brarinor.gcinfree;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;

import java.io.IOException;
import java.io.InputStream;

public class MyKeyboardView extends MKeyboardView {
	/**
	 * Shared by every view; bmpIsWide records which setting, wide or regular, the bitmap was
	 * loaded from.
	 */
	static Bitmap bmp;
	static boolean bmpIsWide;
	
	/**
	 * left, top, w and h are the crop in bitmap pixels, and bw and bh are the bitmap size; h is
	 * set only by onDraw.
	 */
	int left, top, bw, bh, w, h, step;
	PicAdjSettings settings;
	Paint paint;
	Rect rect_src, rect_dest;
	Context ctx;

	/**
	 * Writes to the wide or regular fields to match the loaded bitmap; h is not stored because
	 * onDraw derives it from w.
	 */
	void save(Context ctx) {
		if (settings==null) return;
		if (bmpIsWide) {
			settings.wpl = left;
			settings.wpt = top;
			settings.wpw = w;
		} else {
			settings.pl = left;
			settings.pt = top;
			settings.pw = w;
		}
		settings.save(ctx);
	}

	/**
	 * Returns null on any failure after showing it through Util.msg, so every caller checks for
	 * null.
	 */
	static InputStream open_uri(Context ctx, Uri uri) {
		InputStream ins=null;

		try {
			ContentResolver resolver = ctx.getContentResolver();
			ins = resolver.openInputStream(uri);
		} catch (Exception e) {
			Util.msg(ctx, e);
			e.printStackTrace();
		}

		return ins;
	}

    /**
     * Returns null if createBitmap throws; the source bitmap is not recycled here.
     */
    static Bitmap rotate_(Bitmap bmp, float degree) {
        Bitmap rbmp = null;	
        Matrix m = new Matrix();
		m.postRotate(degree);
		try {
			rbmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
		} catch (Exception e) {}

		return rbmp;
    }

	static Bitmap rotate_exif(Bitmap bmp, ExifInterface ei) {	
		if (bmp==null) return null;

		if (ei==null) return bmp;

		int degree=0;
		int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		// EXIF values other than these three rotations, mirrored ones included, leave the bitmap
		// as it is.
		if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
	        degree = 90;
	    } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
	        degree = 180;
	    } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
	        degree = 270;
	    }

	    if (degree!=0) {
		    Bitmap rbmp=rotate_(bmp, degree);
		    bmp.recycle();
		    return rbmp;
		}
	    return bmp;
	}

	static Bitmap get_uri_bitmap(Context ctx, String u_str, int max_pixel) {
		Uri uri = Uri.parse(u_str);
		if(uri==null) return null;

		Bitmap bitmap = null;
		// halve the pixel limit and retry while decoding runs out of memory
		do {
			InputStream in = open_uri(ctx, uri);

			if (in==null) return null;

			ExifInterface ei=null;
			// ExifInterface has an InputStream constructor only from API 24, so older systems skip
			// rotation for URIs.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				try (InputStream ein = open_uri(ctx, uri)) {
					ei = new ExifInterface(ein);
				} catch (Exception e) {};
				
			}

			BitmapFactory.Options newOpts = new BitmapFactory.Options();
			newOpts.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(in, null, newOpts);
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}


			int pixl = newOpts.outHeight*newOpts.outWidth;
			// Zero pixels means the bounds decode found no image, and that case returns at once
			// with no retry.
			if (pixl==0) return null;

			newOpts.inJustDecodeBounds = false;
			newOpts.inMutable = true;

			// The sample size is the square root of the pixel ratio rounded up: 5,000,000 pixels
			// against 1,000,000 gives sqrt 5, about 2.24, so 3.
			if (pixl > max_pixel)
				newOpts.inSampleSize = (int)(Math.sqrt(pixl/(float)max_pixel)+0.999999);

			in = open_uri(ctx, uri);
			try{
				bitmap = BitmapFactory.decodeStream(in, null, newOpts);
				if (bitmap != null && ei!=null) {
					Bitmap rbitmap = rotate_exif(bitmap, ei);
					if (rbitmap != bitmap && rbitmap != null) {
						bitmap.recycle();
						bitmap = rbitmap;
					}
				}
			} catch(OutOfMemoryError e) {
				bitmap = null;
			}

			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// A null result from any cause is retried with the limit halved, for example 1,000,000
			// then 500,000 and so on, until the limit reaches 16384 or less.
			max_pixel/=2;
		} while(bitmap==null && max_pixel > 16384);

		if (bitmap!=null)
			bitmap.setHasAlpha(true);

		return bitmap;
	}


	/**
	 * Sizes the decode like get_uri_bitmap but retries by doubling inSampleSize instead of halving
	 * the limit.
	 */
	static Bitmap get_file_bitmap(String path, int max_pixel) {
		Bitmap bitmap=null;
		BitmapFactory.Options newOpts = new BitmapFactory.Options();
		newOpts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, newOpts);

		int pixl = newOpts.outHeight*newOpts.outWidth;
		newOpts.inJustDecodeBounds = false;
		newOpts.inMutable = false;

		if (pixl > max_pixel)
			newOpts.inSampleSize = (int)(Math.sqrt(pixl/(float)max_pixel)+0.999999); 

		ExifInterface ei = null;
		try { 
			ei = new ExifInterface(path);
		}					
		catch (IOException e) { 
			e.printStackTrace(); 
		} 

		for (int i=0; i<3; i++) {
			try{
				bitmap = BitmapFactory.decodeFile(path, newOpts);

				Bitmap rbitmap = rotate_exif(bitmap, ei);
				if (rbitmap != bitmap && rbitmap != null) {
					bitmap.recycle();
					bitmap = rbitmap;
				}
				return bitmap;
			}catch(OutOfMemoryError e){
				// An unset sample size is 0, so it becomes 1 first and the retry then decodes at
				// 2.
				if (newOpts.inSampleSize<= 0)
					newOpts.inSampleSize	= 1;
				newOpts.inSampleSize *= 2;	
			} 
		}		
		return null;
	}

	static Bitmap get_bitmap(Context ctx, String uri_or_path, int max_pixel) {
		// Anything not starting with '/' is taken as a URI; an empty string makes charAt throw.
		if (uri_or_path.charAt(0)=='/')
			return get_file_bitmap(uri_or_path, max_pixel);
		else
			return get_uri_bitmap(ctx, uri_or_path, max_pixel);
	}

	/**
	 * False when Gcin.load_jpg() is false or the setting for this orientation is empty.
	 */
	static boolean need_load_bg_photo(Context ctx, boolean isWide) {
		if (!Gcin.load_jpg()) return false;

		return ((!isWide && GSettings.keyboard_background.length()>0) || 
				(isWide && GSettings.keyboard_backgroundW.length()>0));
	}

	static void load_bg_photo(Context ctx) {
		boolean isWide = Gcin.is_wide_screen(ctx);

		// With a photo configured this decodes again on every call; it also reloads whenever the
		// orientation differs from the one the bitmap came from.
		if (need_load_bg_photo(ctx, isWide) || isWide != bmpIsWide) {

			if (bmp!=null) bmp.recycle();
			bmp = null;
				
			if (isWide)
				bmp = get_bitmap(ctx, GSettings.keyboard_backgroundW, 1000000);
			else
				bmp = get_bitmap(ctx, GSettings.keyboard_background, 1000000);

			bmpIsWide = isWide;
		}
	}

	void load_bmp() {
		boolean isWide = Gcin.is_wide_screen(ctx);

		// A setting of three characters or fewer also counts as no photo, and then the shared
		// bitmap is cleared for all views.
		if (!need_load_bg_photo(ctx, isWide) ||
				!((!isWide && GSettings.keyboard_background.length()>3) || (isWide && GSettings.keyboard_backgroundW.length()>3))) {
			bmp=null;
			return;
		}

		settings = new PicAdjSettings(ctx);
		paint = new Paint();
		load_bg_photo(ctx);
		if (bmp==null) return;

		bw = bmp.getWidth();
		bh = bmp.getHeight();

		if (isWide) {
			// A saved width of zero or less means the full bitmap width.
			if (settings.wpw > 0)
				w = settings.wpw;
			else
				w = bw;
			left = settings.wpl;
			top = settings.wpt;
		} else {
			if (settings.pw > 0)
				w = settings.pw;
			else
				w = bw;
			left = settings.pl;
			top = settings.pt;
		}

		rect_src = new Rect(0, 0, bw, bh);
		// Its right and bottom are replaced with the canvas size on each draw.
		rect_dest= new Rect(0, 0, bw, bh);
		
		// zoomOut grows by this field, while panning uses step().
		step = w/20;
		if (step==0) step=1;
	
	}

    public MyKeyboardView(Context _ctx, AttributeSet attrs) {
    	    super(_ctx, attrs);

    	    ctx = _ctx;
    	    
            load_bmp();
    }
	
	static final int KEYCODE_OPTIONS = -1000;

    /**
     * Recomputed from the current width so that panning speed follows the zoom: w=1000 moves 20
     * pixels, and any w under 50 moves 1.
     */
    int step() {
    	int step = w/50;	
    	if (step<1) step=1;
    	return step;
    }

	void moveLeft() {
		left -= step();
		if (left<0) left=0;
		invalidate();
	}

	void moveRight() {
		left+=step();
		// Keeps the crop's right edge inside the bitmap.
		if (left >= (bw-w)) left=bw-w;
		invalidate();
	}

	void moveDown() {
		top+=step();
		// Uses h from the last draw, since h is set only there.
		if (top>(bh-h)) top=bh-h;
		invalidate();
	}

	void moveUp() {
		top-=step();
		if (top<0) top=0;
		invalidate();
	}

	void zoomIn() {
		// Stops once w is 128 or less, so a width of 130 can end at 120.
		if (w > 128) w-=10;
		invalidate();
	}

	void zoomOut() {
		// Caps the width so the crop never runs past the bitmap's right edge.
		w+=step;
		if (w+left > bw)
			w = bw-left;
		invalidate();
	}

    public MyKeyboardView(Context _ctx, AttributeSet attrs, int defStyle) {
            // Unlike the two-argument constructor, this one sets no ctx and loads no photo.
            super(_ctx, attrs, defStyle);
    }

	@Override
	public void onDraw(Canvas canvas) {
		// A user color takes precedence, and the photo is then not drawn.
		if (GSettings.useUserbgColor) {
            canvas.drawColor(GSettings.userbgColor);
        } else if (bmp!=null) {
			int cw = canvas.getWidth();
			int ch = canvas.getHeight();

			if (GSettings.photoCrop) {
				if (rect_src==null) load_bmp();
				if (rect_src==null) { super.onDraw(canvas); return; }
				// Keeps the canvas aspect ratio: w=600 on a 1080x540 canvas gives h=300. If top+h
				// passes the bitmap bottom, for example bh=800 and top=600, h becomes 200 and w
				// becomes 400.
				h = w*ch/cw;
				if (h+top > bh) {
					h = bh-top;
					w = h*cw/ch;
					if (w+left > bw)
						w = bw-left;
				}
				rect_src.left = left;
				rect_src.top = top;
				rect_src.right = left+w;
				rect_src.bottom = top+h;
			} else {
				// Without cropping, the whole bitmap is stretched to fill the canvas.
				if (rect_src==null) load_bmp();
				if (rect_src!=null) {
					rect_src.top=0;
					rect_src.left=0;					
					rect_src.right= bw;
					rect_src.bottom= bh;					
				}
			}

			if (rect_src!=null && rect_dest!=null) {
				rect_dest.right=cw;
				rect_dest.bottom=ch;
				canvas.drawBitmap(bmp, rect_src, rect_dest, paint);
			}
		}

		// The keys are drawn last, on top of the background.
		super.onDraw(canvas);
	}

    @Override
    protected boolean onLongPress(MKeyboard.Key popupKey) {
        // pressed key code -> code sent on long press
        int keys[][] = {
			{-3, -71},
			{-54, -56}, 
			{-51, -64}, 
			{-50, -64}, 
			{-2, -56},
			{10, -53},
			{-1, -64},
			{32, KEYCODE_OPTIONS}, // ' '
			{'`', '*'},
			{-500, -200},
			{-501, -201},
			{-502, -202},
			{-503, -203},
			{-504, -204}};

    	// Matches on the key's first code only; the first matching row sends its mapped code and
    	// consumes the long press, and any other key gets the default handling.
    	for(int i=0; i<keys.length; i++) {
    		if (keys[i][0] == popupKey.codes[0]) {
    			getOnKeyboardActionListener().onKey(keys[i][1], null);
    			return true;
    		}
    	}

        return super.onLongPress(popupKey);
    }
}

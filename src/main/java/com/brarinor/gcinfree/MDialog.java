/*
 * Wraps a view shown as a floating, non-focusable overlay window through the WindowManager in
 * Gcin.wm. create builds the layout params and adds the view. dismiss removes the window and sets
 * removed, after which show re-adds it with the same params; otherwise hide and show only toggle
 * visibility. move updates the position and width in place. Exceptions from WindowManager calls
 * are ignored.
 */
package com.brarinor.gcinfree;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.lang.reflect.Field;

public class MDialog
{
    WindowManager.LayoutParams params;
    View v;
    boolean removed;

    void dismiss() {
        // Does nothing when the view is already removed, or when there is no view or window
        // manager.
        if (removed || v == null || Gcin.wm == null)
            return;
        try {
            Gcin.wm.removeView(v);
        } catch (Exception e) { }
            // removed is set even if removeView threw, so a later show will try addView again.
            removed = true;
     }

     void add_back() {
        // The flag is cleared before adding, so a failed addView still leaves removed false.
        if (!removed) return;
        removed = false;
        try {
            Gcin.wm.addView(v, params);
        } catch (Exception e) { }
     }

     void hide() {
        v.setVisibility(View.GONE);
     }

     void show() {
        if (removed) add_back();
        v.setVisibility(View.VISIBLE);
     }

    /**
     * This overload changes y and width and keeps the current x.
     */
    void move(int width, int y) {
        if (Gcin.wm == null || v == null)
            return;
        params.y = y;
        params.width = width;
        try {
            Gcin.wm.updateViewLayout(v, params);
        } catch (Exception e) { }
    }

    void move(int width, int x, int y) {
        if (Gcin.wm == null || v == null)
            return;
        params.x = x;
        params.y = y;
        params.width = width;
        try {
            Gcin.wm.updateViewLayout(v, params);
        } catch (Exception e) { }
    }

    static MDialog create(Context context, View view) {
            MDialog md = new MDialog();

            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        Util.is_android8() ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        , PixelFormat.TRANSLUCENT
                        );

            md.params = params;

            // Top-left gravity makes x and y offsets from the top-left corner;
            // FLAG_LAYOUT_IN_SCREEN measures them against the whole screen.
            params.gravity = Gravity.TOP | Gravity.LEFT;
            params.flags &= ~(WindowManager.LayoutParams.FLAG_DIM_BEHIND | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                    WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR | WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER);
            params.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            params.x = 0;
            params.y = 0;
            params.horizontalMargin = 0;
            params.verticalMargin = 0;

            params.verticalWeight = 0;

            // hidden API: disable the move animation when the window is repositioned
            try {
                Class cls = Class.forName("android.view.WindowManager$LayoutParams");
                Field fd = cls.getField("privateFlags");
                int org = fd.getInt(params);
                Field fd2 = cls.getField("PRIVATE_FLAG_NO_MOVE_ANIMATION");
                int value = fd2.getInt(params);
                // If either field lookup fails, the exception is ignored and privateFlags keeps
                // its default.
                fd.setInt(params, org | value);
            } catch (Exception exception) {
            }

            md.v = view;
            try {
                // On failure, a message built from two string resources is shown. The MDialog is
                // still returned with removed false.
                Gcin.wm.addView(view, params);
            } catch (Exception ex) {
                    String s = Util.Rstr(context, R.string.Execute) + " " + Util.Rstr(context, R.string.gcin_tools_name);
                    Util.msg(context, s);
            }
            return md;
    }

}

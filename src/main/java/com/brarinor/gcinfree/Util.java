/*
 * Static helpers for an Android app: error-level logging, toast messages built from strings,
 * string resource ids or exception messages, dp-to-pixel and status bar sizing, SDK level checks,
 * file-to-URI conversion and launching the app's own activities by short class name. The class
 * holds no state. Several toast helpers look up text through Rstr, and the String-path File2Uri
 * and two-argument start_activity pass their work to the fuller overloads.
 */
package com.brarinor.gcinfree;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;

public class Util {
    /**
     * Every debug message is logged at error priority under the fixed tag "gcin".
     */
    static void dbg(String s) {
        Log.e("gcin", s);
    }

    static void msg(Context context, int s) {
        Toast.makeText(context, s, Toast.LENGTH_LONG).show();
    }

    static void err_msg(Context context, String title, String detail) {
        Toast.makeText(context, title + ": " +  detail, Toast.LENGTH_LONG).show();
    }

    /**
     * The resource text and the detail are joined as "text: detail"; Resources.getString throws
     * NotFoundException if id names no string.
     */
    static void err_msg(Context context, int id, String detail) {
        Toast.makeText(context, Rstr(context, id) + ": " +  detail, Toast.LENGTH_LONG).show();
    }

    /**
     * Same "text: detail" format as err_msg, but shown for the short toast duration.
     */
    static void msgs(Context context, int id, String detail) {
        Toast.makeText(context, Rstr(context, id) + ": " +  detail, Toast.LENGTH_SHORT).show();
    }

    static void err_msg(Context context, int id) {
        Toast.makeText(context, id, Toast.LENGTH_LONG).show();
    }

    static String Rstr(Context context, int id) {
        return context.getResources().getString(id);
    }

    static void msg(Context context, String s) {
        Toast.makeText(context, s, Toast.LENGTH_LONG).show();
    }

    static void msg(Context context, Exception e) {
        Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
    }

    /**
     * GONE rather than INVISIBLE, so a hidden view also gives up its layout space.
     */
    static void set_vi(View vi, boolean v) {
        vi.setVisibility(v ? View.VISIBLE : View.GONE);
    }

    static int dp2px(Context c, int dp)  {
        final float scale = c.getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel, e.g. 16 dp at density 2.75 gives 44.0, so 44 px.
        return Math.round(dp * scale);
    }

    // Android 8+ needs a content URI from the app's FileProvider instead of a file URI
    static Uri File2Uri(Activity activity, File file) {
        // FileProvider.getUriForFile throws IllegalArgumentException when the file lies outside
        // the provider's configured paths.
        return is_android8() ? FileProvider.getUriForFile(activity, activity.getPackageName()+".fileprovider", file)
                : Uri.fromFile(file);
    }

    public static int getStatusBarHeight(Context context) {
        int result = 0;
        final Resources resources = context.getResources();
        // getIdentifier returns 0 when the platform has no such dimen, which selects the fallback
        // below.
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0)
            result = resources.getDimensionPixelSize(resourceId);
        else {
            // fall back to the default status bar height in dp
            int adjust = is_android6() ? 24 : 25;
            // Ceil rounds fractions up, e.g. 25 dp at density 1.5 is 37.5, giving 38 px.
            result = (int)Math.ceil(adjust * resources.getDisplayMetrics().density);
        }
        return result;
    }

    static boolean is_android6() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }
    static boolean is_android8() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }
    static boolean eq_android81() {
        // Exact match, so true only on API 27, not on later versions.
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1;
    }
    static boolean is_android11() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    static Uri File2Uri(Activity activity, String fname) {
        return File2Uri(activity, new File(fname));
    }

    static void start_activity(Context context, String activity, String istr) {
        String package_name = context.getPackageName();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        // NEW_TASK is required when the caller is a non-Activity context such as a service.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClassName(package_name, package_name + "." + activity);

        // With a null istr the extra is left out entirely, so the target finds no "istr" key
        // rather than a null value.
        if (istr != null) {
            intent.putExtra("istr", istr);
        }
        context.startActivity(intent);
    }

    static void start_activity(Context context, String activity) {
        start_activity(context, activity, null);
    }
}

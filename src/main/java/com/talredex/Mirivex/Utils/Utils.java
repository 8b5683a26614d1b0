package com.talredex.Mirivex.Utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.core.content.ContextCompat;

import com.talredex.Mirivex.ApplicationController.ApplicationController;
import com.talredex.Mirivex.District.Activity.SchoolDataReader;
import com.talredex.Mirivex.R;
import com.talredex.Mirivex.UI.CurveSlide.CurveSlide.CurveSlideUiMainScreen;
import com.talredex.Mirivex.UI.Grid.GridUI;

import org.apache.http.NameValuePair;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Static helpers: feed URLs, the parcel cache, network state, drawables, sizes and focus.
 */
public class Utils {
    private static final String TAG = "Utils";

    /** Position of a row whose background is a rounded gradient. */
    public enum RowType { SINGLEROW }

    public static boolean isSDCardAccessible() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static String buildFeedUrl(Context ctx, int feedRes) {
        return buildFeedUrl(ctx, feedRes, (Map<String, String>) null);
    }

    /**
     * baseFeedUrl + feed_version + "/" + feed + "?a=1&i=instance&v=coreVersion&res=resolution",
     * then "&k=v" for each extra parameter.
     */
    public static String buildFeedUrl(Context ctx, int feedRes, Map<String, String> extra) {
        StringBuilder url = new StringBuilder(ctx.getString(R.string.baseFeedUrl))
                .append(ctx.getString(R.string.feed_version)).append('/').append(ctx.getString(feedRes))
                .append("?a=1&i=").append(ctx.getString(R.string.instanceName))
                .append("&v=").append(ctx.getString(R.string.coreVersion))
                .append("&res=").append(ApplicationController.resolution);
        if (extra != null) {
            for (Map.Entry<String, String> e : extra.entrySet()) {
                url.append('&').append(encode(e.getKey())).append('=').append(encode(e.getValue()));
            }
        }
        return url.toString();
    }

    /**
     * Appends each pair as "k=v&" (URL-encoded) to url, first adding '?' or '&' when url does not
     * already end a query with one.
     */
    public static String buildFeedUrl(String url, List<? extends NameValuePair> pairs) {
        StringBuilder sb = new StringBuilder(url);
        if (url.indexOf('?') < 0) {
            sb.append('?');
        } else if (!url.endsWith("?") && !url.endsWith("&")) {
            sb.append('&');
        }
        for (NameValuePair pair : pairs) {
            sb.append(encode(pair.getName())).append('=').append(encode(pair.getValue())).append('&');
        }
        return sb.toString();
    }

    /** The pairs as an x-www-form-urlencoded body. */
    public static String encodePostBody(List<? extends NameValuePair> pairs) {
        StringBuilder sb = new StringBuilder();
        for (NameValuePair pair : pairs) {
            if (sb.length() > 0) sb.append('&');
            sb.append(encode(pair.getName())).append('=').append(encode(pair.getValue()));
        }
        return sb.toString();
    }

    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    /** Time in ms of the module's last successful download (0 if none), as the downloader keeps it. */
    public static long getLastModifiedTime(String module) {
        return ApplicationController.getPrefs().getLong(module + "_lastUpdatedTime", 0);
    }

    /** The main screen for the primary or secondary UI: "slide" is the curve wheel, anything else the grid. */
    public static Intent switchMainScreen(ApplicationController controller, Context ctx, boolean inPrimary) {
        String ui = inPrimary ? ApplicationController.primaryUI : ApplicationController.secondaryUI;
        return new Intent(ctx, "slide".equalsIgnoreCase(ui) ? CurveSlideUiMainScreen.class : GridUI.class);
    }

    /** 1 on Wi-Fi, 2 on another network, 3 when offline. */
    public static int getConnectionStatus(Context ctx) {
        NetworkInfo info = ((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        if (info == null || !info.isConnected()) return 3;
        return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
    }

    /** The color moved toward white by factor (0..1), alpha kept. */
    public static int createGradEndColor(Context ctx, int color, float factor) {
        int r = Color.red(color), g = Color.green(color), b = Color.blue(color);
        return Color.argb(Color.alpha(color), r + (int) ((255 - r) * factor),
                g + (int) ((255 - g) * factor), b + (int) ((255 - b) * factor));
    }

    public static int dipConverter(Context ctx, float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                ctx.getResources().getDisplayMetrics()));
    }

    /** Makes the view reachable by D-pad and accessibility focus. */
    public static void enableFocus(Context ctx, View view) {
        if (view != null) view.setFocusable(true);
    }

    /** Lets the list's rows take focus while accessibility is on. */
    public static void enableFocusToList(Context ctx, ListView list) {
        if (list != null) {
            enableFocus(ctx, list);
            list.setItemsCanFocus(ApplicationController.isAccessibilityEnabled());
        }
    }

    /** True when the user has saved at least one school (district apps). */
    public static boolean isSchoolConfigured(Context ctx) {
        new SchoolDataReader(ctx);
        return !SchoolDataReader.loadSavedSchoolIds().isEmpty();
    }

    /** The downloaded image named like the resource in ImageCacheDir if there is one, else the resource. */
    public static Drawable getCustomDrawable(Context ctx, int resId) {
        Drawable custom = getCustomDrawable(ctx, ctx.getResources().getResourceEntryName(resId));
        return custom != null ? custom : ContextCompat.getDrawable(ctx, resId);
    }

    /** The downloaded image "name" or "name.png" in ImageCacheDir, or null. */
    public static Drawable getCustomDrawable(Context ctx, String name) {
        if (TextUtils.isEmpty(name) || ApplicationController.ImageCacheDir == null) return null;
        File file = new File(ApplicationController.ImageCacheDir, name);
        if (!file.isFile()) file = new File(ApplicationController.ImageCacheDir, name + ".png");
        Bitmap bitmap = file.isFile() ? BitmapFactory.decodeFile(file.getPath()) : null;
        return bitmap == null ? null : new BitmapDrawable(ctx.getResources(), bitmap);
    }

    /** The icon with a round badge of size dp in colorRes at its top right corner. */
    public static BitmapDrawable addBadgeCountInBitmap(Context ctx, Drawable icon, int size, int colorRes) {
        return addBadgeCountInBitmap(ctx, icon, size, colorRes, false);
    }

    /** As above; onLeft puts the badge at the top left corner. */
    public static BitmapDrawable addBadgeCountInBitmap(Context ctx, Drawable icon, int size, int colorRes,
            boolean onLeft) {
        Bitmap bitmap = toBitmap(icon, 1f);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(ContextCompat.getColor(ctx, colorRes));
        float r = dipConverter(ctx, size) / 2f;
        new Canvas(bitmap).drawCircle(onLeft ? r : bitmap.getWidth() - r, r, r, paint);
        return new BitmapDrawable(ctx.getResources(), bitmap);
    }

    /** The drawable drawn 1.5 times larger (xhdpi art shown at xxhdpi). */
    public static BitmapDrawable resizeToXXhdpi(Context ctx, Drawable drawable) {
        return new BitmapDrawable(ctx.getResources(), toBitmap(drawable, 1.5f));
    }

    private static Bitmap toBitmap(Drawable d, float scale) {
        int w = Math.max(1, Math.round(d.getIntrinsicWidth() * scale));
        int h = Math.max(1, Math.round(d.getIntrinsicHeight() * scale));
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Rect old = d.copyBounds();
        d.setBounds(0, 0, w, h);
        d.draw(new Canvas(bitmap));
        d.setBounds(old);
        return bitmap;
    }

    /** Top-to-bottom gradient with rounded corners and a stroke. */
    public static Drawable getGradientRoundRect(RowType type, int strokeColor, int radius, int[] colors,
            int strokeWidth) {
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        gd.setCornerRadius(radius);
        gd.setStroke(strokeWidth, strokeColor);
        return gd;
    }

    /** As displayImage with a config, size x size px. */
    public static void displayImage(final String url, Context ctx, final ImageView view, final int size) {
        displayImage(url, ctx, view, new ImageConfig() {
            public boolean isFixAspect() {
                return false;
            }

            public int getHeight() {
                return size;
            }

            public int getWidth() {
                return size;
            }
        });
    }

    /** Reads a model written by writeToCache with cls's class loader; null if missing or unreadable. */
    public static <T extends Parcelable> T readFromCache(String dir, String name, Class<?> cls) {
        Parcel parcel = readParcel(dir, name);
        if (parcel == null) return null;
        try {
            return parcel.readParcelable(cls.getClassLoader());
        } catch (RuntimeException e) {
            Log.e(TAG, "readFromCache " + name, e);
            return null;
        } finally {
            parcel.recycle();
        }
    }

    /** Fills into with the list written by writeToCache. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void readFromCache(String dir, String name, List into, Parcelable.Creator creator) {
        Parcel parcel = readParcel(dir, name);
        if (parcel == null) return;
        try {
            parcel.readTypedList(into, creator);
        } catch (RuntimeException e) {
            Log.e(TAG, "readFromCache " + name, e);
        } finally {
            parcel.recycle();
        }
    }

    public static void writeToCache(String dir, Parcelable model, String name) {
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(model, 0);
        writeParcel(parcel, dir, name);
    }

    public static void writeToCache(String dir, List<? extends Parcelable> list, String name) {
        Parcel parcel = Parcel.obtain();
        parcel.writeTypedList(list);
        writeParcel(parcel, dir, name);
    }

    private static Parcel readParcel(String dir, String name) {
        File file = new File(dir, name);
        if (!file.isFile()) return null;
        try {
            byte[] data = Files.readAllBytes(file.toPath());
            Parcel parcel = Parcel.obtain();
            parcel.unmarshall(data, 0, data.length);
            parcel.setDataPosition(0);
            return parcel;
        } catch (IOException e) {
            Log.e(TAG, "readFromCache " + name, e);
            return null;
        }
    }

    private static void writeParcel(Parcel parcel, String dir, String name) {
        try {
            Files.write(new File(dir, name).toPath(), parcel.marshall());
        } catch (IOException e) {
            Log.e(TAG, "writeToCache " + name, e);
        } finally {
            parcel.recycle();
        }
    }

    /** The feed URL of feedRes with each pair appended as a parameter. */
    public static String buildFeedUrl(Context ctx, int feedRes,
            List<? extends NameValuePair> pairs) {
        StringBuilder url = new StringBuilder(buildFeedUrl(ctx, feedRes));
        for (NameValuePair pair : pairs) {
            url.append('&').append(encode(pair.getName())).append('=').append(encode(pair.getValue()));
        }
        return url.toString();
    }

    /** The instant of a UTC time "yyyy-MM-dd'T'HH:mm:ss'Z'", or null if it is not one. */
    public static Date getDeviceTimeZoneDate(String utc) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(utc);
        } catch (ParseException | NullPointerException e) {
            return null;
        }
    }

    /** Kinds of linked files: ALL is any document, OTHER is none of them. */
    public enum FileType { ALL, PDF, OTHER }

    private static final List<String> DOCUMENT_EXTENSIONS = java.util.Arrays.asList("pdf", "doc", "docx", "xls",
            "xlsx", "ppt", "pptx", "txt", "rtf", "zip");

    /** Size of an image shown by displayImage. */
    public interface ImageConfig {
        boolean isFixAspect();

        int getHeight();

        int getWidth();
    }

    /** The extension of the URL's path, e.g. "pdf", or null when it has none. */
    public static String getFileExtension(String url) {
        if (TextUtils.isEmpty(url)) return null;
        String path = android.net.Uri.parse(url).getPath();
        int dot = path == null ? -1 : path.lastIndexOf('.');
        return dot < 0 || path.lastIndexOf('/') > dot ? null : path.substring(dot + 1);
    }

    /** The kind of file the URL's path names. */
    public static FileType getContentType(String url) {
        String ext = getFileExtension(url);
        return "pdf".equalsIgnoreCase(ext) ? FileType.PDF : FileType.OTHER;
    }

    /**
     * True when the URL names a file of the type (ALL: any document) by its path or, with
     * inQuery, by one of its query values (as in "get.aspx?file=a.pdf").
     */
    public static boolean isUrlFile(String url, FileType type, boolean inQuery) {
        if (TextUtils.isEmpty(url)) return false;
        List<String> names = new java.util.ArrayList<>();
        names.add(url);
        android.net.Uri uri = android.net.Uri.parse(url);
        if (inQuery && uri.isHierarchical()) {
            for (String key : uri.getQueryParameterNames()) names.add(uri.getQueryParameter(key));
        }
        for (String name : names) {
            String ext = name == null ? null : getFileExtension(name.startsWith("http") ? name : "f:/" + name);
            if (ext != null && (type == FileType.ALL ? DOCUMENT_EXTENSIONS.contains(ext.toLowerCase())
                    : type == FileType.PDF && ext.equalsIgnoreCase("pdf"))) return true;
        }
        return false;
    }

    /** The mail apps' chooser with the subject and text filled in. */
    public static void showEmailShareDialog(android.app.Activity activity, String subject, String text) {
        Intent mail = new Intent(Intent.ACTION_SEND).setType("message/rfc822")
                .putExtra(Intent.EXTRA_SUBJECT, subject).putExtra(Intent.EXTRA_TEXT, text);
        activity.startActivity(Intent.createChooser(mail, "Email"));
    }

    /** Downloads the image on a thread and shows it at the config's size, if the view's tag is still url. */
    public static void displayImage(final String url, Context ctx, final ImageView view, final ImageConfig config) {
        new Thread(() -> {
            try (InputStream in = new URL(url).openStream()) {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                if (bitmap != null && config.getWidth() > 0 && config.getHeight() > 0) {
                    int w = config.getWidth(), h = config.getHeight();
                    if (config.isFixAspect()) h = Math.round((float) w * bitmap.getHeight() / bitmap.getWidth());
                    bitmap = Bitmap.createScaledBitmap(bitmap, w, h, true);
                }
                final Bitmap image = bitmap;
                view.post(() -> {
                    if (url.equals(view.getTag())) view.setImageBitmap(image);
                });
            } catch (IOException e) {
                Log.e(TAG, "displayImage " + url, e);
            }
        }).start();
    }

    /** 1 while the slide (wheel) main screen is the one in use, else 0. */
    public static int getUIChoice(Context ctx) {
        String ui = ApplicationController.isInPrimaryUI() ? ApplicationController.primaryUI : ApplicationController.secondaryUI;
        return "slide".equalsIgnoreCase(ui) ? 1 : 0;
    }

    public static boolean isAppInstalled(Context ctx, String packageName) {
        try {
            ctx.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Colors a top bar part with the theme's "mirivex_blue"; R.bool.hideTitleShine hides its shine. */
    public static void setTopBarStyle(android.app.Activity activity, int halftoneId, int shineId) {
        View halftone = activity.findViewById(halftoneId);
        View shine = activity.findViewById(shineId);
        int color = com.talredex.Mirivex.ThemeManager.ThemeManager.getCustomColor("mirivex_blue");
        if (halftone != null && color != 0) halftone.setBackgroundColor(color);
        if (shine != null && activity.getResources().getBoolean(R.bool.hideTitleShine)) shine.setVisibility(View.INVISIBLE);
    }

    /** Downloads the PDF into the cache and opens it in a PDF app. */
    public static void downloadPdf(final Context ctx, final String url) {
        final android.os.Handler main = new android.os.Handler(android.os.Looper.getMainLooper());
        new Thread(() -> {
            File dir = new File(ctx.getExternalCacheDir() != null ? ctx.getExternalCacheDir() : ctx.getCacheDir(), "pdf");
            String name = android.net.Uri.parse(url).getLastPathSegment();
            File file = new File(dir, TextUtils.isEmpty(name) ? "document.pdf" : name);
            try (InputStream in = new URL(url).openStream()) {
                dir.mkdirs();
                Files.copy(in, file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                Log.e(TAG, "downloadPdf " + url, e);
                main.post(() -> android.widget.Toast.makeText(ctx, "Unable to download the file", android.widget.Toast.LENGTH_SHORT).show());
                return;
            }
            main.post(() -> {
                Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(android.net.Uri.fromFile(file), "application/pdf")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    ctx.startActivity(view);
                } catch (android.content.ActivityNotFoundException e) {
                    android.widget.Toast.makeText(ctx, "No application found to open PDF", android.widget.Toast.LENGTH_SHORT).show();
                }
            });
        }).start();
    }

    /** The downloaded image name if there is one, else the resource (or its downloaded override). */
    public static Drawable getDrawable(Context ctx, String name, int resId) {
        Drawable custom = getCustomDrawable(ctx, name);
        return custom != null ? custom : getCustomDrawable(ctx, resId);
    }

    /** Makes the layout's children reachable by D-pad and accessibility focus. */
    public static void enableFocusToLayoutItems(ViewGroup layout) {
        for (int i = 0; i < layout.getChildCount(); i++) {
            enableFocus(layout.getContext(), layout.getChildAt(i));
        }
    }

    /** baseFeedUrl + the feed's path + "?" + the pairs, which carry a, i and v themselves (every caller passes true). */
    public static String buildFeedUrl(Context ctx, int feedRes, List<? extends NameValuePair> pairs, boolean withOwnParams) {
        return buildFeedUrl(ctx.getString(R.string.baseFeedUrl) + ctx.getString(feedRes), pairs);
    }
}

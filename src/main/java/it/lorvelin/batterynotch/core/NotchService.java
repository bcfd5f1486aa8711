/*
 * Keeps a non-touchable overlay image over the notch, tinted by battery level and, with resize on,
 * narrowed in proportion to it. Battery broadcasts set level; showLevel moves shownLevel and
 * shownColor towards it, either at once or in steps through an animator, and each step calls
 * refresh, which writes the window layout, tint and visibility. Settings screens reach the running
 * service through the static instance, which is set in onCreate and cleared in onDestroy. The
 * geometry and drawable setters store the new value in prefs before refreshing. x and y are kept
 * per screen rotation, width and height once for all rotations.
 */
package it.lorvelin.batterynotch.core;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.BatteryManager;
import android.os.IBinder;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import es.dmoral.prefs.Prefs;
import it.lorvelin.batterynotch.R;
import it.lorvelin.batterynotch.model.BatteryLevelColor;
import it.lorvelin.batterynotch.utils.NotchUtilsKt;

/**
 * Draws the notch image as an overlay, tinted by battery level, at the position and size saved in
 * prefs (x and y per screen rotation).
 */
public class NotchService extends Service {

    /**
     * Null until onCreate runs and again after onDestroy, so callers such as the accessibility
     * service must check for null.
     */
    public static NotchService instance;

    private WindowManager windowManager;
    private ImageView notchView;
    private WindowManager.LayoutParams params;
    private ValueAnimator animator;

    private int x, y, width, height, notchDrawable;
    private boolean resize, animation, setup, colorHasChanged, forceHidden, fullscreen;
    private boolean colorsDefault;
    private List<BatteryLevelColor> customColors;
    /**
     * level is the real battery percent and shownLevel is what is drawn, which trails level while
     * an animation runs; both start at 100, so a new service shows a full notch until the first
     * broadcast.
     */
    private int level = 100;
    private float shownLevel = 100;
    private int shownColor;

    private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int value = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            if (value < 0 || scale <= 0) return;
            // Scales the raw reading to a percent with integer division, so value 37 of scale 50
            // gives 74; broadcasts without a level or with a non-positive scale are ignored.
            level = value * 100 / scale;
            showLevel();
        }
    };

    public static NotchService getInstance() {
        return instance;
    }

    public static void start(Context context) {
        context.startService(new Intent(context, NotchService.class));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the view exists; refresh returns early until notchView is assigned below.
        instance = this;
        Prefs prefs = Prefs.with(this);
        resize = prefs.readBoolean("resize", true);
        animation = prefs.readBoolean("animation", true);
        notchDrawable = prefs.readInt("notchDrawable", R.drawable.a100);
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // Colours and geometry have to be loaded before colorFor and the LayoutParams below use
        // them.
        readColors();
        readGeometry();
        shownColor = colorFor(level);

        // The overlay ignores touches and focus so the app underneath still receives them, and it
        // may be laid out over the status bar area and beyond the normal window limits.
        params = new WindowManager.LayoutParams(width, height,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        // Top-start gravity makes params.x and params.y offsets from the top-left corner of the
        // screen, the same frame as the stored rect.
        params.gravity = Gravity.TOP | Gravity.START;
        // Lets the window extend into the display cutout on the short edges, where the notch sits.
        params.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        notchView = new ImageView(this);
        // FIT_XY stretches the drawable to whatever width refresh sets, which is how resizing
        // narrows the image.
        notchView.setScaleType(ImageView.ScaleType.FIT_XY);
        notchView.setImageResource(notchDrawable);
        notchView.setOnSystemUiVisibilityChangeListener(visibility -> {
            // Records whether the system UI is fullscreen; refresh then hides the notch only if
            // hideInFullscreen is on.
            fullscreen = (visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0;
            refresh();
        });
        // Added before the first refresh, because refresh calls updateViewLayout and that needs
        // the view already attached.
        windowManager.addView(notchView, params);
        refresh();
        // Registered last, since the battery broadcast is sticky: the current level can arrive at
        // once and must find the view and params ready.
        registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A rotation changes the key from rotationKey, so x and y are read again for the new
        // orientation.
        readGeometry();
        refresh();
    }

    @Override
    public void onDestroy() {
        // Stops a running animation first, so that no further update calls refresh on the removed
        // view.
        if (animator != null) animator.cancel();
        unregisterReceiver(batteryReceiver);
        windowManager.removeView(notchView);
        instance = null;
        super.onDestroy();
    }

    /**
     * Prefixes the key with the rotation in degrees and leaves rotation 0 bare: rotation 1 turns
     * "x" into "90x", and rotation 3 turns it into "270x".
     */
    private String rotationKey(String key) {
        int rotation = windowManager.getDefaultDisplay().getRotation();
        return rotation == 0 ? key : rotation * 90 + key;
    }

    /**
     * Saved values for the current rotation; unset ones come from the stored cutout rect, else a
     * small notch centred at the top.
     */
    private void readGeometry() {
        Prefs prefs = Prefs.with(this);
        List<Rect> rects = new Gson().fromJson(prefs.read("notchBoundingRects"),
                new TypeToken<List<Rect>>() {
                }.getType());
        Rect rect;
        // Only the first stored cutout rect is used. A missing or empty list falls back to a 120
        // by 24 dp rect centred horizontally, for example 360 by 72 px at left 360 on a 1080 px
        // wide screen at density 3.
        if (rects != null && !rects.isEmpty()) {
            rect = rects.get(0);
        } else {
            int w = NotchUtilsKt.getPx(120), h = NotchUtilsKt.getPx(24);
            int left = (Resources.getSystem().getDisplayMetrics().widthPixels - w) / 2;
            rect = new Rect(left, 0, left + w, h);
        }
        x = readInt(prefs, rotationKey("x"), rect.left);
        y = readInt(prefs, rotationKey("y"), rect.top);
        width = readInt(prefs, "width", rect.width());
        height = readInt(prefs, "height", rect.height());
    }

    /**
     * Integer.MIN_VALUE marks a key that was never written, so a stored 0 is kept and only unset
     * keys take the fallback.
     */
    private static int readInt(Prefs prefs, String key, int fallback) {
        int value = prefs.readInt(key, Integer.MIN_VALUE);
        return value == Integer.MIN_VALUE ? fallback : value;
    }

    private void readColors() {
        Prefs prefs = Prefs.with(this);
        colorsDefault = prefs.readBoolean("batteryColorsDefault", true);
        customColors = new Gson().fromJson(prefs.read("customBatteryColors"),
                new TypeToken<List<BatteryLevelColor>>() {
                }.getType());
    }

    /**
     * Default colours come in three bands: up to 15, 16 to 40, and above 40 percent. Custom
     * colours need an entry whose percent equals the value exactly; with no list or no matching
     * entry the result is black.
     */
    private int colorFor(int percent) {
        if (colorsDefault) {
            if (percent <= 15) return 0xFFF44336;
            if (percent <= 40) return 0xFFFF9800;
            return 0xFF4CAF50;
        }
        if (customColors != null) {
            for (BatteryLevelColor entry : customColors) {
                if (entry.getPercent() == percent) return Color.parseColor(entry.getColor());
            }
        }
        return Color.BLACK;
    }

    /**
     * Moves the shown level and colour to the current battery level, animated when animation is
     * on.
     */
    private void showLevel() {
        final int targetColor = colorFor(level);
        // Cancels any running animation so two animators never write shownLevel at once; the
        // values it last wrote become the new starting point.
        if (animator != null) animator.cancel();
        if (!animation) {
            shownLevel = level;
            shownColor = targetColor;
            refresh();
            return;
        }
        // Starting from what is drawn now, not from the previous level, keeps the motion smooth
        // when a new level cuts an animation short.
        final float fromLevel = shownLevel;
        final int fromColor = shownColor;
        final ArgbEvaluator evaluator = new ArgbEvaluator();
        animator = ValueAnimator.ofFloat(0f, 1f).setDuration(1000);
        animator.addUpdateListener(a -> {
            float f = a.getAnimatedFraction();
            // Linear blend over one second that reads the level field as it runs: going from 80
            // towards 60, fraction 0.25 draws 75.
            shownLevel = fromLevel + (level - fromLevel) * f;
            shownColor = (int) evaluator.evaluate(f, fromColor, targetColor);
            refresh();
        });
        animator.start();
    }

    /**
     * Applies position, size, tint and visibility to the overlay. With resize on, the shown width
     * follows the level and stays centred on the notch; setup shows it full size and visible.
     */
    private void refresh() {
        if (notchView == null) return;
        // Setup mode or resize off draws the full width; otherwise the width scales with
        // shownLevel, so width 200 at 37.5 percent rounds to 75.
        int shownWidth = setup || !resize ? width : Math.round(width * shownLevel / 100);
        shownWidth = Math.max(0, shownWidth);
        params.width = shownWidth;
        params.height = Math.max(0, height);
        // Shifts x by half of the removed width so the image stays centred: width 200 drawn at 75
        // moves right by 62.
        params.x = x + (width - shownWidth) / 2;
        params.y = y;
        notchView.setImageTintList(ColorStateList.valueOf(shownColor));
        // Setup always shows the notch. Otherwise it is hidden by forceHidden, or in fullscreen
        // when hideInFullscreen is set; that pref is read fresh each time it matters.
        boolean hidden = !setup && (forceHidden || fullscreen
                && Prefs.with(this).readBoolean("hideInFullscreen", false));
        notchView.setVisibility(hidden ? View.GONE : View.VISIBLE);
        windowManager.updateViewLayout(notchView, params);
    }

    /**
     * The overlay view; its LayoutParams hold the shown position and size.
     */
    public ImageView getNotchView() {
        return notchView;
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
        // Saved under the key for the current rotation, so each orientation keeps its own x.
        Prefs.with(this).writeInt(rotationKey("x"), x);
        refresh();
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
        Prefs.with(this).writeInt(rotationKey("y"), y);
        refresh();
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
        Prefs.with(this).writeInt("width", width);
        refresh();
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
        Prefs.with(this).writeInt("height", height);
        refresh();
    }

    public int getNotchDrawable() {
        return notchDrawable;
    }

    public void setNotchDrawable(int notchDrawable) {
        this.notchDrawable = notchDrawable;
        Prefs.with(this).writeInt("notchDrawable", notchDrawable);
        // Swaps the image at once; size and tint stay as they are.
        notchView.setImageResource(notchDrawable);
    }

    public boolean getResize() {
        return resize;
    }

    public void setResize(boolean resize) {
        this.resize = resize;
        refresh();
    }

    public boolean getAnimation() {
        return animation;
    }

    public void setAnimation(boolean animation) {
        // No refresh is needed, because the flag is only read at the next level change.
        this.animation = animation;
    }

    public boolean getSetup() {
        return setup;
    }

    public void setSetup(boolean setup) {
        // Turning setup on shows the notch at full width and visible even if it is hidden or
        // resized; turning it off brings both back.
        this.setup = setup;
        refresh();
    }

    public boolean getColorHasChanged() {
        return colorHasChanged;
    }

    /**
     * True re-reads the colour prefs and recolours at once; the flag then clears.
     */
    public void setColorHasChanged(boolean colorHasChanged) {
        this.colorHasChanged = colorHasChanged;
        if (!colorHasChanged) return;
        readColors();
        showLevel();
        this.colorHasChanged = false;
    }

    public boolean getForceHidden() {
        return forceHidden;
    }

    /**
     * Hides the notch while an app listed in forcehideapps is in front (setup still shows it).
     */
    public void setForceHidden(boolean forceHidden) {
        this.forceHidden = forceHidden;
        refresh();
    }
}

/*
 * Reads the activity's display cutout and stores its bounding rectangles as JSON in preferences,
 * using one eagerly created shared instance.
 */
package it.lorvelin.batterynotch.controller;

import android.app.Activity;
import android.graphics.Rect;
import android.view.DisplayCutout;

import com.google.gson.Gson;

import java.util.List;

import es.dmoral.prefs.Prefs;
import it.lorvelin.batterynotch.utils.NotchUtils;

public class NotchInfoController {

    private NotchInfoController() {
    }

    public static NotchInfoController getInstance() {
        return ourInstance;
    }

    private static final NotchInfoController ourInstance = new NotchInfoController();

    public void set(Activity activity) {

        DisplayCutout displayCutout = NotchUtils.INSTANCE.getDisplayCutout(activity);
        // Without a cutout nothing is written, so an earlier stored value is kept.
        if (displayCutout == null) return;
        List<Rect> rects = displayCutout.getBoundingRects();
        // Gson encodes the Rect list as a JSON array string.
        Prefs.with(activity).write("notchBoundingRects", new Gson().toJson(rects));
    }
}

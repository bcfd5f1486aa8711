package it.lorvelin.batterynotch.controller;

import android.app.Activity;
import android.graphics.Rect;
import android.view.DisplayCutout;

import java.util.List;

import it.lorvelin.batterynotch.utils.NotchUtils;

public class NotchInfoController {

    private NotchInfoController() {
    }

    /**
     * Eager static holder gives one shared instance; the private constructor stops other instances
     * being made.
     */
    public static NotchInfoController getInstance() {
        return ourInstance;
    }

    private static final NotchInfoController ourInstance = new NotchInfoController();

    public void set(Activity activity) {

        DisplayCutout displayCutout = NotchUtils.INSTANCE.getDisplayCutout(activity);
        // getBoundingRects is available from Android API 28; a null cutout throws here.
        List<Rect> rects = displayCutout.getBoundingRects();
    }
}

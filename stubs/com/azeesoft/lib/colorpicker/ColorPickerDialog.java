// Stand-in for com.azeesoft.lib.colorpicker (ColorPickerDialog): a dialog where the user types a "#rrggbb"
// colour, seen in a swatch, and confirms it.
package com.azeesoft.lib.colorpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

public class ColorPickerDialog {

    public interface OnColorPickedListener {
        void onColorPicked(int colorInt, String hexVal);
    }

    private final Context context;
    private int color = Color.WHITE;
    private OnColorPickedListener listener;

    private ColorPickerDialog(Context context) {
        this.context = context;
    }

    public static ColorPickerDialog createColorPickerDialog(Context context) {
        return new ColorPickerDialog(context);
    }

    /** The colour the dialog opens on. */
    public void setLastColor(int color) {
        this.color = color;
    }

    public void setOnColorPickedListener(OnColorPickedListener listener) {
        this.listener = listener;
    }

    private static String hex(int color) {
        return String.format("#%06x", color & 0xffffff);
    }

    /** Shows the dialog; its text field has the id android.R.id.edit. */
    public void show() {
        // Shows only a swatch and a hex text field, where the library's dialog offers a full
        // colour picker.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        View swatch = new View(context);
        swatch.setBackgroundColor(color);
        EditText edit = new EditText(context);
        edit.setId(android.R.id.edit);
        edit.setText(hex(color));
        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // only a full "#rrggbb" value becomes the colour; anything else keeps the last one
                if (s.toString().matches("#[0-9a-fA-F]{6}")) {
                    color = Color.parseColor(s.toString());
                    swatch.setBackgroundColor(color);
                }
            }
        });
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, 0);
        layout.addView(swatch, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, padding * 3));
        layout.addView(edit);
        new AlertDialog.Builder(context)
                .setView(layout)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    if (listener != null) listener.onColorPicked(color, hex(color));
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}

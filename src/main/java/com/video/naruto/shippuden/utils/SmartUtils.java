/*
 * Small helpers tied to a Context: hiding the soft keyboard for a view's window, and formatting an
 * ISO 8601 duration as a clock string.
 */
package com.video.naruto.shippuden.utils;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmartUtils {

    /**
     * Each unit is optional, so the bare "PT" also matches and gives "0:00". Durations with days
     * or fractional seconds do not match.
     */
    private static final Pattern ISO_DURATION = Pattern.compile("PT(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+)S)?");

    private final Context context;

    public SmartUtils(Context context) {
        this.context = context;
    }

    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * ISO 8601 duration to a clock: "PT1H2M3S" gives "1:02:03", "PT4M5S" "4:05", "PT45S" "0:45".
     * Anything else is returned as it is.
     */
    public String duration(String iso) {
        Matcher matcher = ISO_DURATION.matcher(iso);
        if (!matcher.matches()) {
            return iso;
        }
        int hours = part(matcher.group(1));
        int minutes = part(matcher.group(2));
        int seconds = part(matcher.group(3));
        if (hours > 0) {
            // Hours get no padding, while minutes and seconds get two digits. For example "PT1H5S"
            // gives "1:00:05".
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }

    private int part(String group) {
        return group == null ? 0 : Integer.parseInt(group);
    }
}

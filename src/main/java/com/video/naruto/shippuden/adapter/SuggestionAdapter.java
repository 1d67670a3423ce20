/*
 * Lets SimpleCursorAdapter map the cursor columns onto the row views, then recolours the title
 * text to suit the theme.
 */
package com.video.naruto.shippuden.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.TextView;

import com.video.naruto.R;

/**
 * The toolbar search's suggestion rows. isDark gives the title the light text colour.
 */
public class SuggestionAdapter extends SimpleCursorAdapter {

    private final int textColor;

    public SuggestionAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags, boolean isDark) {
        super(context, layout, c, from, to, flags);
        // The colour is resolved once here, so every bound row uses the same one.
        textColor = ContextCompat.getColor(context, isDark ? R.color.textLight : R.color.textDark);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // super runs first so that its text binding is done before the colour is set; the row
        // layout must contain a TextView with the id title.
        super.bindView(view, context, cursor);
        ((TextView) view.findViewById(R.id.title)).setTextColor(textColor);
    }
}

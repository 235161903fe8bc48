/*
 * Button that sets its typeface from a custom XML attribute. Both constructors call init, which
 * reads the first attribute of the CambridgeTextView styleable (0 if unset) and passes it to
 * style. style asks TypeFaceSingleton for the typeface matching that value and applies it. Both
 * steps are skipped in the layout editor's edit mode.
 */
package com.miretro.cambridgeconnect.views.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import com.miretro.cambridgeconnect.R;
import com.miretro.cambridgeconnect.objects.TypeFaceSingleton;

public class CambridgeAudioButton extends Button{
    public CambridgeAudioButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public CambridgeAudioButton(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    void init(final Context context, final AttributeSet attrs) {
        final TypedArray styleAttributes = context.obtainStyledAttributes(attrs, R.styleable.CambridgeTextView, 0, 0);
        try {
            final int type = styleAttributes.getInt(0, 0);
            if (!isInEditMode()) {
                style(context, type);
            }
        } finally {
            // Recycling in finally releases the TypedArray even if style throws.
            styleAttributes.recycle();
        }
    }

    /**
     * Public, so callers can change the font after inflation; it is a no-op in edit mode.
     */
    public void style(final Context context, final int style) {
        if (!isInEditMode()) {
            final Typeface typeface = TypeFaceSingleton.getInstance()
                    .getTypeface(context, style);
            this.setTypeface(typeface);
        }
    }

}

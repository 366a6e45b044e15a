/*
 * Title text view that keeps its current typeface family and switches it to bold when it is
 * created from code.
 */
package com.aldabex.christmasringtones.customview;

import android.content.Context;
import android.graphics.Typeface;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * The bold title text of the app's action bars.
 */
public class CTextView extends AppCompatTextView {
    public CTextView(Context context) {
        super(context);
        setTypeface(getTypeface(), Typeface.BOLD);
    }
}

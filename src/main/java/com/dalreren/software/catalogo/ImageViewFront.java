package com.dalreren.software.catalogo;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * The picture or category icon at the front of a catalogue or product row.
 */
public class ImageViewFront extends AppCompatImageView
{
    public ImageViewFront(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
}

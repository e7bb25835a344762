// Stand-in for PhotoView (not served here): a plain image view, without pinch zoom.
package com.github.chrisbanes.photoview;

import android.content.Context;

import androidx.appcompat.widget.AppCompatImageView;

public class PhotoView extends AppCompatImageView
{
    public PhotoView(Context context)
    {
        super(context);
    }
}

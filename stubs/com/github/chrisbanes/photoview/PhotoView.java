// Stand-in for the PhotoView library (com.github.chrisbanes.photoview), which no package registry
// reachable here serves. The callers only set a drawable, layout params and a click listener, so
// this is a plain ImageView that shows the image (fit-centre, the ImageView default); it has no zoom.
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class PhotoView extends ImageView {

    public PhotoView(Context context) {
        super(context);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

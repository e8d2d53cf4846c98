// Stand-in for android-gif-drawable (pl.droidsonroids.gif). The real library loads a native library
// built for Android only, which cannot load under Robolectric, the host here. The app only inflates
// this view from a layout and sets a GifDrawable on it, so it is a plain ImageView.
package pl.droidsonroids.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GifImageView extends ImageView {

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

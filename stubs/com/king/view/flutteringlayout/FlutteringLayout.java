// Stand-in for the FlutteringLayout library (com.king.view.flutteringlayout), which no package
// registry reachable here serves. Written from the app's caller: addHeart() floats a red heart
// (drawn in code, so no resource is needed) from the bottom centre upward with a small random
// sideways drift, fading out, then removes it. Neither the layout nor the hearts take touches.
package com.king.view.flutteringlayout;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.Random;

public class FlutteringLayout extends RelativeLayout {

    private final Random random = new Random();

    public FlutteringLayout(Context context) {
        super(context);
    }

    public FlutteringLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FlutteringLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void addHeart() {
        int size = (int) (40 * getResources().getDisplayMetrics().density);
        final ImageView heart = new ImageView(getContext());
        heart.setImageDrawable(createHeart(size));
        LayoutParams lp = new LayoutParams(size, size);
        lp.addRule(ALIGN_PARENT_BOTTOM);
        lp.addRule(CENTER_HORIZONTAL);
        addView(heart, lp);
        heart.animate()
                .translationY(-getHeight() * 0.8f)
                .translationX((random.nextFloat() - 0.5f) * size * 3)
                .alpha(0f)
                .setDuration(2500)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        removeView(heart);
                    }
                });
    }

    private ShapeDrawable createHeart(int size) {
        Path path = new Path();
        path.moveTo(50, 88);
        path.cubicTo(15, 62, 0, 42, 10, 22);
        path.cubicTo(20, 5, 45, 8, 50, 28);
        path.cubicTo(55, 8, 80, 5, 90, 22);
        path.cubicTo(100, 42, 85, 62, 50, 88);
        path.close();
        ShapeDrawable drawable = new ShapeDrawable(new PathShape(path, 100, 100));
        drawable.getPaint().setColor(Color.RED);
        drawable.setIntrinsicWidth(size);
        drawable.setIntrinsicHeight(size);
        return drawable;
    }
}

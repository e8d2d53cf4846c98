/*
 * Draws its image clipped to the largest circle centred in the view. When the border width is
 * positive, it also draws a white ring over the edge. Every constructor runs init, which sets
 * centre-crop scaling and the stroke paint style before the overridable initConfig applies the
 * settings.
 */
package com.zalvorix.liquan.engcorner.circleimgview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆形显示的 ImageView：图片裁剪为圆形，边框宽度大于 0 时画一圈边框。
 * 子类在 initConfig() 中调用各 setter 完成设置；文字相关的设置只保存，不绘制。
 */
public class CircleImageViewBase extends ImageView {

    private boolean mb_useDefaultStyle;
    private boolean mb_isFill;
    private int mi_borderWidth;
    private static final int BORDER_COLOR = Color.WHITE;
    private int mi_textBackgroundColorRes;
    private int mi_textColorRes;

    private final Path mClipPath = new Path();
    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CircleImageViewBase(Context context) {
        super(context);
        init();
    }

    public CircleImageViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CircleImageViewBase(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setScaleType(ScaleType.CENTER_CROP);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        // initConfig runs during construction, before a subclass's own field initializers. An
        // override should therefore only call the setters and not rely on its own fields.
        initConfig();
    }

    /**
     * 默认设置，子类覆盖以修改。
     */
    protected void initConfig() {
        setUseDefaultStyle(true);
        setIsFill(true);
        setBorderWidth(0);
    }

    public void setUseDefaultStyle(boolean use) {
        mb_useDefaultStyle = use;
    }

    public void setIsFill(boolean fill) {
        mb_isFill = fill;
        invalidate();
    }

    public void setBorderWidth(int width) {
        mi_borderWidth = width;
        invalidate();
    }

    public void setTextBackgroundColorRes(int colorRes) {
        mi_textBackgroundColorRes = colorRes;
    }

    public void setTextColorRes(int colorRes) {
        mi_textColorRes = colorRes;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The circle fits the shorter side: a 100×60 view gives centre (50, 30) and radius 30.
        float radius = Math.min(cx, cy);
        mClipPath.reset();
        mClipPath.addCircle(cx, cy, radius, Path.Direction.CW);
        // save and restore confine the clip to the image, so the border below is drawn unclipped.
        canvas.save();
        canvas.clipPath(mClipPath);
        super.onDraw(canvas);
        canvas.restore();
        if (mi_borderWidth > 0) {
            mBorderPaint.setStrokeWidth(mi_borderWidth);
            mBorderPaint.setColor(BORDER_COLOR);
            // A stroke is centred on its path, so the radius is pulled in by half the width to
            // keep the ring inside the circle. Example: width 4 with radius 30 strokes at 28,
            // covering 26 to 30.
            canvas.drawCircle(cx, cy, radius - mi_borderWidth / 2f, mBorderPaint);
        }
    }
}

/*
 * Lays out one TagView per string in rows that wrap at the container's width, and keeps mTags and
 * the child views in the same order, so index i of one is index i of the other. Every add, remove
 * and reorder edits both together, and the click listeners read a tag's text by its current child
 * index. For dragging, the container takes over a touch once it moves past the touch slop and a
 * ViewDragHelper moves the tag. On release, the tag goes to the slot nearest its drop point and
 * the layout is redone.
 */
package com.zalvorix.liquan.engcorner.TagView;

import android.content.Context;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.zalvorix.liquan.engcorner.CacheInfoMgr;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 自动换行排列的单词标签容器。点击标签回调 OnTagClickListener；
 * 标签可以在容器内拖动换位，松手后 getTags() 即为新的顺序，并回调 onDragViewEnd。
 */
public class TagContainerLayout extends ViewGroup {

    public interface OnDragViewListener {
        void onDragViewEnd(View view);
    }

    private List<String> mTags = new ArrayList<>();
    private TagView.OnTagClickListener mOnTagClickListener;
    private OnDragViewListener mOnDragViewListener;
    private ViewDragHelper mDragHelper;
    private int mi_touchSlop;
    private View mDownChild;
    private float mf_downX;
    private float mf_downY;
    private int mi_spacing;
    // 每个位置在布局中的左上角坐标，拖动松手时据此计算新位置
    private int[] mViewPos = new int[0];

    public TagContainerLayout(Context context) {
        this(context, null);
    }

    public TagContainerLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TagContainerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mi_spacing = CacheInfoMgr.dip2px(context, 6);
        mDragHelper = ViewDragHelper.create(this, new DragHelperCallBack());
        mi_touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setTags(List<String> tags) {
        // Copies the list, so later changes to the caller's list do not affect the tags.
        mTags = new ArrayList<>(tags);
        onSetTag();
    }

    public void setTags(String... tags) {
        setTags(Arrays.asList(tags));
    }

    public void addTag(String text) {
        mTags.add(text);
        addView(createTagView(text));
    }

    public void removeTag(int position) {
        if (position < 0 || position >= mTags.size()) {
            return;
        }
        mTags.remove(position);
        // The child is removed at the same index as the tag, which depends on the two orders
        // matching.
        removeViewAt(position);
    }

    public void removeAllTags() {
        mTags.clear();
        removeAllViews();
    }

    public List<String> getTags() {
        // Returns the live list the container edits, not a copy.
        return mTags;
    }

    public int size() {
        return mTags.size();
    }

    public void setOnTagClickListener(TagView.OnTagClickListener listener) {
        mOnTagClickListener = listener;
    }

    public void setOnDragViewListener(OnDragViewListener listener) {
        mOnDragViewListener = listener;
    }

    private void onSetTag() {
        removeAllViews();
        for (String text : mTags) {
            addView(createTagView(text));
        }
    }

    private TagView createTagView(final String text) {
        TagView tagView = new TagView(getContext(), text);
        tagView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The index is looked up at click time rather than captured, so it stays right
                // after drags and removals.
                int position = indexOfChild(v);
                if (mOnTagClickListener != null && position >= 0) {
                    mOnTagClickListener.onTagClick(position, mTags.get(position));
                }
            }
        });
        tagView.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                int position = indexOfChild(v);
                if (mOnTagClickListener != null && position >= 0) {
                    mOnTagClickListener.onTagLongClick(position, mTags.get(position));
                }
                return false;
            }
        });
        return tagView;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int maxRight = width - getPaddingRight();
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int lineHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int w = child.getMeasuredWidth();
            // Wraps only when the row already holds a tag, so a tag wider than the row still gets
            // a line of its own. For example, with no padding, width 300, spacing 12 and 100-wide
            // tags, tags start at 0 and 112, then 224 + 100 exceeds 300, so the third moves down.
            if (x > getPaddingLeft() && x + w > maxRight) {
                x = getPaddingLeft();
                y += lineHeight + mi_spacing;
                lineHeight = 0;
            }
            x += w + mi_spacing;
            lineHeight = Math.max(lineHeight, child.getMeasuredHeight());
        }
        // The height is the last row's top plus its tallest tag, and the width is taken straight
        // from the spec size.
        int height = y + lineHeight + getPaddingBottom();
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int maxRight = r - l - getPaddingRight();
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int lineHeight = 0;
        // Repeats onMeasure's wrapping exactly, so rows land where the measured height assumed,
        // and stores each child's top-left in mViewPos, with x at 2i and y at 2i+1.
        mViewPos = new int[getChildCount() * 2];
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            if (x > getPaddingLeft() && x + w > maxRight) {
                x = getPaddingLeft();
                y += lineHeight + mi_spacing;
                lineHeight = 0;
            }
            child.layout(x, y, x + w, y + h);
            mViewPos[i * 2] = x;
            mViewPos[i * 2 + 1] = y;
            x += w + mi_spacing;
            lineHeight = Math.max(lineHeight, h);
        }
    }

    // 拖动的是按下时手指下的那个标签：移动超过 touchSlop 后由本容器接管触摸
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Records the tag under the finger and feeds the press to the helper, but returns
                // false so the tag still receives it and can report a click.
                mDownChild = mDragHelper.findTopChildUnder((int) ev.getX(), (int) ev.getY());
                mf_downX = ev.getX();
                mf_downY = ev.getY();
                mDragHelper.shouldInterceptTouchEvent(ev);
                return false;
            case MotionEvent.ACTION_MOVE:
                // Past the slop, the tag under the first press is captured and true is returned,
                // so the child gets a cancel and later events go to onTouchEvent.
                if (mDownChild != null && Math.hypot(ev.getX() - mf_downX, ev.getY() - mf_downY) > mi_touchSlop) {
                    mDragHelper.captureChildView(mDownChild, ev.getPointerId(0));
                    return true;
                }
                return false;
            default:
                mDragHelper.shouldInterceptTouchEvent(ev);
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mDragHelper.processTouchEvent(event);
        // Returning true keeps the rest of the gesture coming to the helper.
        return true;
    }

    // 松手位置离哪个标签位置最近，就放到哪个位置
    private int getNewPosition(View view) {
        // With no recorded slots the current index is returned unchanged.
        int newPos = indexOfChild(view);
        long minDist = Long.MAX_VALUE;
        for (int i = 0; i < mViewPos.length / 2 && i < getChildCount(); i++) {
            long dx = view.getLeft() - mViewPos[i * 2];
            long dy = view.getTop() - mViewPos[i * 2 + 1];
            // Squared distances in long cannot overflow; for example, slots (0,0), (112,0) and
            // (0,60) with a drop at (100,10) give 10100, 244 and 12500, so slot 1 wins.
            long dist = dx * dx + dy * dy;
            if (dist < minDist) {
                minDist = dist;
                newPos = i;
            }
        }
        return newPos;
    }

    private class DragHelperCallBack extends ViewDragHelper.Callback {

        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            return true;
        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            // A positive range on each axis tells the helper the tag can move both ways.
            return getMeasuredWidth() - child.getMeasuredWidth();
        }

        @Override
        public int getViewVerticalDragRange(View child) {
            return getMeasuredHeight() - child.getMeasuredHeight();
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            // Keeps the tag inside the padding: with width 300, no padding and a 100-wide tag, a
            // left of 250 becomes 200 and -20 becomes 0.
            return Math.min(Math.max(left, getPaddingLeft()), getWidth() - getPaddingRight() - child.getWidth());
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            return Math.min(Math.max(top, getPaddingTop()), getHeight() - getPaddingBottom() - child.getHeight());
        }

        @Override
        public void onViewDragStateChanged(int state) {
            // While a drag is active, the parent may not intercept, so a scrolling ancestor cannot
            // take over the gesture.
            getParent().requestDisallowInterceptTouchEvent(state != ViewDragHelper.STATE_IDLE);
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            int oldPos = indexOfChild(releasedChild);
            int newPos = getNewPosition(releasedChild);
            if (oldPos >= 0 && newPos != oldPos) {
                // Removing and then inserting at newPos gives the tag the final index newPos in
                // both the list and the children, keeping them aligned.
                mTags.add(newPos, mTags.remove(oldPos));
                removeViewAt(oldPos);
                addView(releasedChild, newPos);
            }
            // Called even when nothing moved, so the dragged tag snaps back onto a computed slot.
            requestLayout();
            if (mOnDragViewListener != null) {
                mOnDragViewListener.onDragViewEnd(releasedChild);
            }
        }
    }
}

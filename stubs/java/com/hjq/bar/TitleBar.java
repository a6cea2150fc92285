// Stand-in for TitleBar of the com.hjq.bar library, not the real library: a plain bar written
// from this app's call sites. A left item (back arrow by default, or an icon and/or text), a
// centred title and a right item, dark text on a white background; clicks go to the
// OnTitleBarListener. Takes no custom XML attributes.
package com.hjq.bar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

public class TitleBar extends FrameLayout implements View.OnClickListener {

    private final TextView mLeftView;
    private final TextView mTitleView;
    private final TextView mRightView;

    private Drawable mLeftIcon;
    private OnTitleBarListener mListener;

    public TitleBar(Context context) {
        this(context, null);
    }

    /**
     * Only the View's own attributes reach super here, so a title or icon set in XML is ignored.
     * The library's TitleBar reads those from its styleable attributes, so with this stub they
     * must be set in code.
     */
    public TitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackground(new ColorDrawable(Color.WHITE));
        setMinimumHeight(dp(48));

        mLeftView = newItem(Gravity.START | Gravity.CENTER_VERTICAL, 15, Color.parseColor("#666666"));
        mTitleView = newItem(Gravity.CENTER, 18, Color.parseColor("#222222"));
        mRightView = newItem(Gravity.END | Gravity.CENTER_VERTICAL, 15, Color.parseColor("#666666"));
        mTitleView.setSingleLine(true);
        mTitleView.setEllipsize(TextUtils.TruncateAt.END);
        mTitleView.setPadding(dp(60), 0, dp(60), 0);

        addView(mTitleView);
        addView(mLeftView);
        addView(mRightView);

        setLeftIcon(new BackArrow(dp(24), Color.parseColor("#222222")));
    }

    private TextView newItem(int gravity, float textSizeSp, int color) {
        TextView view = new TextView(getContext());
        view.setId(View.generateViewId());
        view.setGravity(Gravity.CENTER);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
        view.setTextColor(color);
        view.setPadding(dp(12), 0, dp(12), 0);
        view.setCompoundDrawablePadding(dp(4));
        view.setOnClickListener(this);
        view.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, gravity));
        return view;
    }

    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }

    /** Sizes an icon to 24dp high, keeping its proportions. */
    private Drawable sized(Drawable icon) {
        if (icon != null) {
            int height = dp(24);
            int width = height;
            if (icon.getIntrinsicWidth() > 0 && icon.getIntrinsicHeight() > 0) {
                width = height * icon.getIntrinsicWidth() / icon.getIntrinsicHeight();
            }
            icon.setBounds(0, 0, width, height);
        }
        return icon;
    }

    @Override
    public void onClick(View v) {
        if (mListener == null) {
            return;
        }
        if (v == mLeftView) {
            mListener.onLeftClick(this);
        } else if (v == mTitleView) {
            mListener.onTitleClick(this);
        } else if (v == mRightView) {
            mListener.onRightClick(this);
        }
    }

    public TitleBar setOnTitleBarListener(OnTitleBarListener listener) {
        mListener = listener;
        return this;
    }

    public TitleBar setTitle(CharSequence title) {
        mTitleView.setText(title);
        return this;
    }

    /** Title text size in sp. */
    public TitleBar setTitleSize(float size) {
        mTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        return this;
    }

    public TitleBar setTitleColor(int color) {
        mTitleView.setTextColor(color);
        return this;
    }

    public TitleBar setLeftTitle(CharSequence text) {
        mLeftView.setText(text);
        return this;
    }

    /** The left icon; null removes it (and the default back arrow). */
    public TitleBar setLeftIcon(Drawable icon) {
        mLeftIcon = sized(icon == null ? null : icon.mutate());
        mLeftView.setCompoundDrawables(mLeftIcon, null, null, null);
        return this;
    }

    /** The left icon from a drawable resource; 0 removes it. */
    public TitleBar setLeftIcon(int id) {
        return setLeftIcon(id == 0 ? null : ContextCompat.getDrawable(getContext(), id));
    }

    /** The left icon shown now, or null. */
    public Drawable getLeftIcon() {
        return mLeftIcon;
    }

    public TitleBar setRightTitle(CharSequence text) {
        mRightView.setText(text);
        return this;
    }

    /** The right icon; null removes it. */
    public TitleBar setRightIcon(Drawable icon) {
        mRightView.setCompoundDrawables(null, null, sized(icon == null ? null : icon.mutate()), null);
        return this;
    }

    /** The default left icon: a back chevron drawn with a stroke. */
    private static final class BackArrow extends Drawable {

        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int mSize;

        BackArrow(int size, int color) {
            mSize = size;
            mPaint.setColor(color);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(size / 12f);
            mPaint.setStrokeCap(Paint.Cap.ROUND);
            mPaint.setStrokeJoin(Paint.Join.ROUND);
        }

        @Override
        public void draw(Canvas canvas) {
            float w = getBounds().width();
            float h = getBounds().height();
            Path path = new Path();
            path.moveTo(getBounds().left + w * 0.65f, getBounds().top + h * 0.2f);
            path.lineTo(getBounds().left + w * 0.35f, getBounds().top + h * 0.5f);
            path.lineTo(getBounds().left + w * 0.65f, getBounds().top + h * 0.8f);
            canvas.drawPath(path, mPaint);
        }

        @Override
        public int getIntrinsicWidth() {
            return mSize;
        }

        @Override
        public int getIntrinsicHeight() {
            return mSize;
        }

        @Override
        public void setAlpha(int alpha) {
            mPaint.setAlpha(alpha);
            invalidateSelf();
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            mPaint.setColorFilter(colorFilter);
            invalidateSelf();
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}

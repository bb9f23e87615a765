/*
 * Radio button that, when flagged, draws a ring over its normal rendering, centred in the view and
 * sized to its smaller side. setShowNotify sets the flag and asks for a redraw.
 */
package com.selbenix.customView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatRadioButton;
import android.util.AttributeSet;

import com.selbenix.smarthome.R;

public class MyNotifyRadioButton extends AppCompatRadioButton {

    /**
     * Created with anti-aliasing and given its colour in each constructor; stroke style and width
     * are applied in onDraw.
     */
    private Paint notifyPaint;
    private boolean showNotify;

    public MyNotifyRadioButton(Context context) {
        super(context);
        notifyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        notifyPaint.setColor(getResources().getColor(R.color.new_style_w1));
    }

    public MyNotifyRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        notifyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        notifyPaint.setColor(getResources().getColor(R.color.new_style_w1));
    }

    public MyNotifyRadioButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        notifyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        notifyPaint.setColor(getResources().getColor(R.color.new_style_w1));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (showNotify) {
            // 圆环
            notifyPaint.setStyle(Paint.Style.STROKE);
            notifyPaint.setStrokeWidth(10);
            // The stroke is 10 wide, so half of it lies outside the radius, and subtracting 5
            // keeps the outer edge inside the smaller side. For a 100x80 view: centre (50,40),
            // radius 35, outer edge at 40.
            int diameter = Math.min(getMeasuredHeight(), getMeasuredWidth());
            canvas.drawCircle(getMeasuredWidth() / 2, getMeasuredHeight() / 2, diameter / 2 - 5, notifyPaint);
        }
    }

    public void setShowNotify(boolean show) {
        showNotify = show;
        // Without invalidate the ring would only appear or vanish on the next unrelated redraw.
        invalidate();
    }

}

/*
 * Draws a two-slice pie that shows one percentage, with the number written at its centre. pair1
 * holds the shown percent in the chart colour and pair2 holds the rest in white. setChartPercent
 * rebuilds both arc drawables and requests a redraw. dispatchDraw paints the arcs and then the
 * label. setPercent steps setChartPercent up to a target, and onMeasure sizes the view from the
 * radius unless it is given an exact size.
 */
package com.mivarex.smartcharger.Widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.ArcShape;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.mivarex.smartcharger.R;

import java.util.ArrayList;

/**
 * 饼状图显示百分比
 */

public class PieChart extends View {
    /**
     * Half the side of the square the arcs fill; it is also the label's x and y, so the text sits
     * at the chart centre.
     */
    private int radius = 350;
    private ArrayList<TypePair> list;
    private TypePair pair1;
    private TypePair pair2;
    private final int chartColor = 0xCC1E8ADE;//饼状图显示的颜色
    private final int backgroundColor = 0xFFFFFFFF;//饼状图后面的背景颜色
    private int textSize = 18;
    private int textColor;
    private Paint paint;
    private boolean progress = false;
    /**
     * The loop reads this on every step, so calling setPercent during a running loop changes where
     * that loop stops instead of starting a second loop.
     */
    private int final_percent;

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Slices are drawn in list order and the text last, so the label sits on top. typePortion
        // is set only by setChartPercent; until then no slice is drawn.
        super.dispatchDraw(canvas);
        paint.setColor(textColor);
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.CENTER);
        for (TypePair pair : list) {
            if (pair.typePortion != null) {
                pair.typePortion.draw(canvas);
            }
        }
        // The label's baseline is the circle centre, and the label shows 0% until setChartPercent
        // is first called.
        canvas.drawText(pair1.percent + "%", radius, radius, paint);
    }

    /**
     * 内部类用来存储每个百分比及其颜色、
     */
    private class TypePair {
        /**
         * Ranges from 0 to 100; setChartPercent keeps pair1 and pair2 summing to 100.
         */
        private int percent;

        private int typeColor;

        ShapeDrawable typePortion;

        public TypePair(int color) {
            this.typeColor = color;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    public PieChart(Context context) {
        this(context, null);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PieChart);

        int n = a.getIndexCount();

        for (int i = 0; i < n; i++) {
            int attr = a.getIndex(i);
            // A resource reference is resolved through getResources(), otherwise the raw value is
            // used with defaults 350 and 18, which the fields also hold for an attribute that is
            // left out.
            switch (attr) {
                case R.styleable.PieChart_pieRadius:
                    int rResourceId = a.getResourceId(R.styleable.PieChart_pieRadius, 0);
                    if (rResourceId > 0) {
                        radius = (int) getResources().getDimension(rResourceId);
                    } else {
                        radius = (int) a.getDimension(R.styleable.PieChart_pieRadius, 350);
                    }
                    break;
                case R.styleable.PieChart_pieTextSize:
                    int tsResourceId = a.getResourceId(R.styleable.PieChart_pieTextSize, 0);
                    if (tsResourceId > 0) {
                        textSize = (int) getResources().getDimension(tsResourceId);
                    } else {
                        textSize = (int) a.getDimension(R.styleable.PieChart_pieTextSize, 18);
                    }
                    break;
                case R.styleable.PieChart_pieTextColor:
                    int tcResourceId = a.getResourceId(R.styleable.PieChart_pieTextColor, 0);
                    if (tcResourceId > 0) {
                        textColor = getResources().getColor(tcResourceId);
                    } else {
                        // This fallback applies only if getColor finds no value; when the
                        // attribute is left out entirely, textColor stays 0.
                        textColor = a.getColor(R.styleable.PieChart_pieTextColor, 0x613634);
                    }
                    break;
            }
        }

        a.recycle();

        list = new ArrayList<TypePair>();
        paint = new Paint();
        pair1 = new TypePair(chartColor);
        pair2 = new TypePair(backgroundColor);

        list.add(pair1);
        list.add(pair2);
    }

    /**
     * 从1逐步增加到目标百分比，动画显示饼状图
     */
    public void setPercent(int p) {
        this.final_percent = p;
        if (!progress) {
            progress = true;
            int i = 1;
            // Each step sleeps 50 ms on the calling thread, so a target of 80 blocks the caller
            // for about 4 seconds; a target of 0 or less draws nothing.
            while (i <= final_percent) {
                setChartPercent(i);
                i += 1;
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            progress = false;
        }
    }

    /**
     * 实现饼状图画法
     */
    public void setChartPercent(int p1) {
        pair1.percent = p1;
        pair2.percent = 100 - p1;
        float startAngle = -90.0f;
        for (TypePair pair : list) {
            // At 3.6 degrees per percent, 0–100 maps onto the full 360. With p1 = 30, pair1 starts
            // at -90 (straight up) and sweeps 108 degrees, and pair2 starts at 18 and covers the
            // remaining 252.
            float typeAngle = pair.percent * 3.6F;
            ShapeDrawable typePortion = new ShapeDrawable(new ArcShape(startAngle, typeAngle));
            typePortion.getPaint().setColor(pair.typeColor);
            // Both arcs share the same 2*radius square, so together they form one circle.
            typePortion.setBounds(0, 0, radius * 2, radius * 2);
            pair.typePortion = typePortion;
            startAngle += typeAngle;
        }
        // postInvalidate can be called off the UI thread, unlike invalidate, so setChartPercent
        // can be driven from a background thread.
        postInvalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        Log.e("PieChart: ", "the widthSize:" + widthSize + " the heightSize:" + heightSize);

        int width;
        int height;
        //获取宽度
        if (widthMode == MeasureSpec.EXACTLY) {
            width = widthSize;
        } else {
            // Any mode other than EXACTLY, including AT_MOST, gets the chart's 2*radius size
            // whatever limit was passed in.
            width = radius * 2;
        }

        //获取高度
        if (heightMode == MeasureSpec.EXACTLY) {
            height = heightSize;
        } else {
            height = radius * 2;
        }

        //保存测量宽度和测量高度
        setMeasuredDimension(width, height);

    }
}

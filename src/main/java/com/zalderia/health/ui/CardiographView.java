package com.zalderia.health.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.zalderia.health.tools.Tools;

import java.util.ArrayList;
import java.util.List;

/**
 * ECG strip on a grid. plist holds a fixed number of samples in [-300, 300], oldest first; the
 * owner drops the first and appends new ones, then invalidates.
 */
public class CardiographView extends View {

    private static final int SIZE = 500;

    public List<Integer> plist = new ArrayList<Integer>();
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CardiographView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initList();
    }

    public void initList() {
        plist.clear();
        for (int i = 0; i < SIZE; i++) {
            plist.add(0);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        canvas.drawColor(Color.WHITE);

        int grid = Tools.dip2px(getContext(), 10);
        paint.setStrokeWidth(1);
        paint.setColor(0xfff6caca);
        for (int x = 0; x < width; x += grid) {
            canvas.drawLine(x, 0, x, height, paint);
        }
        for (int y = 0; y < height; y += grid) {
            canvas.drawLine(0, y, width, y, paint);
        }

        int size = plist.size();
        if (size < 2) {
            return;
        }
        paint.setColor(0xffe53935);
        paint.setStrokeWidth(Tools.dip2px(getContext(), 1.5f));
        float stepx = (float) width / (size - 1);
        float mid = height / 2f;
        float scale = mid / 300f;
        float lastx = 0;
        float lasty = mid - plist.get(0) * scale;
        for (int i = 1; i < size; i++) {
            float x = i * stepx;
            float y = mid - plist.get(i) * scale;
            canvas.drawLine(lastx, lasty, x, y, paint);
            lastx = x;
            lasty = y;
        }
    }
}

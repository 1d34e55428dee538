/*
 * Draws a range chart on a transparent background. refview copies a list of maps and asks for a
 * redraw. onDraw turns each map into a thin translucent vertical bar between its "y" and "y2"
 * values, at the horizontal pixel offset "x", with a white dot at each end. The vertical scale
 * comes from the measured height and maxvalue. The horizontal start comes from the label column
 * width derived from timelist.
 */
package com.zalderia.health.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.zalderia.health.tools.Tools;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TjqView extends LinearLayout {

	/**
	 * Each map needs "x", "y" and "y2" values whose toString parses as a float; otherwise drawing
	 * throws an exception.
	 */
	List<Map<String, Object>> msglist = new ArrayList<Map<String, Object>>();
	int maxvalue = 400;
	List<String> timelist = new ArrayList<String>();
	Context context;

	public TjqView(Context context) {
		super(context);
		this.context = context;
		this.setBackgroundColor(Color.TRANSPARENT);
		invalidate();

		timelist.add("00:00");
		timelist.add("06:00");
		timelist.add("12:00");
		timelist.add("18:00");
		timelist.add("24:00");
	}

	/**
	 * This constructor leaves timelist empty and sets a white background, so txtw becomes 0 and
	 * bars start at psize/2 + x.
	 */
	public TjqView(Context context, AttributeSet attrSet) {
		super(context, attrSet);
		this.context = context;
		this.setBackgroundColor(Color.WHITE);
		invalidate();
	}

	public void refview(List<Map<String, Object>> list) {
		msglist.clear();
		msglist.addAll(list);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Paint p = new Paint();
		int psize = Tools.dip2px(context, 20);

		int height = getMeasuredHeight() - psize - psize * 2;
		int width = getMeasuredWidth() - psize;
		System.out.println(height + ":" + width);
		p.setColor(Color.LTGRAY);

		// The empty check avoids dividing by zero for views built through the AttributeSet
		// constructor.
		int txtw = timelist.isEmpty() ? 0 : width / timelist.size();
		int xxh = height / 4;
		int maxh = 0;
		for (int i = 0; i < 5; i++) {
			maxh = xxh * i;
		}
		int hround = Tools.dip2px(context, 50);

		// With height 300 and maxvalue 400 this gives 0.75 px per unit, measured up from the
		// baseline at psize/2 + height.
		float pheight = (float)maxh / (float)maxvalue;
		System.out.println(pheight);
		for (int i = 0; i < msglist.size(); i++) {
			Map<String, Object> plist = msglist.get(i);
			float x1 = Float.parseFloat(plist.get("x").toString());
			float y1 = Float.parseFloat(plist.get("y").toString());
			float y2 = Float.parseFloat(plist.get("y2").toString());

			
			p.setColor(Color.argb(80, 255, 255, 255));

			// The bar runs from y2 at the top to y1 at the bottom and is 4 dp wide; with baseline
			// 330 and scale 0.75, y = 100 and y2 = 300 give a bar from 105 to 255 px.
			RectF rect = new RectF(txtw / 2 + (psize / 2) + x1, 
					(int)((psize / 2)+ height - pheight * y2), 
					txtw / 2 + (psize / 2) + x1 + Tools.dip2px(context, 4),
					(int)((psize / 2) + height - pheight * y1)
					   ); 
					
			canvas.drawRect(rect, p);
			p.setColor(Color.WHITE);
			p.setAntiAlias(true);
			// rw is the dot radius and also the bar width; adding rw/2 centers each dot on the
			// bar, and each dot is twice as wide as the bar.
			float rw = Tools.dip2px(context, 4);
			canvas.drawCircle(txtw / 2 + (psize / 2) + x1 +rw/2, (psize / 2)
					+ height - pheight * y1, rw, p);
			canvas.drawCircle(txtw / 2 + (psize / 2) + x1 +rw/2, (psize / 2)
					+ height - pheight * y2, rw, p);

		}

	}

	public void onTextDraw(Canvas canvas, Rect targetRect, String testString) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStrokeWidth(Tools.dip2px(context, 1));
		paint.setTextSize(Tools.dip2px(context, 12)); // 字體大小
		paint.setColor(Color.WHITE);
		// 畫出置中文字
		Paint.FontMetricsInt fontMetrics = paint.getFontMetricsInt();

		// Centers the text vertically: with a 150 px box, font top -30 and bottom 8, the baseline
		// lands at top + 56 + 30.
		int baseline = targetRect.top
				+ (targetRect.bottom - targetRect.top - fontMetrics.bottom
						+ fontMetrics.top) / 2 - fontMetrics.top;
		paint.setTextAlign(Paint.Align.CENTER);
		canvas.drawText(testString, targetRect.centerX(), baseline, paint);
	}
}

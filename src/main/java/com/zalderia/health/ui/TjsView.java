/*
 * Draws a transparent bar chart over a time span. refview copies a list of maps and asks for a
 * redraw. onDraw draws one bar for each map, rising from the baseline to its "y" value, with its
 * left edge at pixel offset "x" and a width of "w" pixels. Below the bars it draws five label
 * columns through onTextDraw. Only the first and last columns carry text, set by default or
 * through initTime.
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

public class TjsView extends LinearLayout {

	List<Map<String, Object>> msglist = new ArrayList<Map<String, Object>>();
	int maxvalue = 400;
	List<String> timelist = new ArrayList<String>();
	Context context;

	public TjsView(Context context) {
		super(context);
		this.context = context;
		timelist.add("00:00");
		// The blank middle entries keep five equal columns while only the ends show times.
		timelist.add("");
		timelist.add("");
		timelist.add("");
		timelist.add("00:00");
		this.setBackgroundColor(Color.TRANSPARENT);
		invalidate();

	}

	/**
	 * This constructor leaves timelist empty, so no labels are drawn and txtw is 0.
	 */
	public TjsView(Context context, AttributeSet attrSet) {
		super(context, attrSet);
		this.context = context;
		this.setBackgroundColor(Color.WHITE);
		invalidate();
	}
	
	/**
	 * Replaces the end labels but does not invalidate, so the change shows at the next redraw, for
	 * example after refview.
	 */
	public void initTime(String bTime,String eTime){
		timelist.clear();
		timelist.add(bTime);
		timelist.add("");
		timelist.add("");
		timelist.add("");
		timelist.add(eTime);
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

		// The plot height leaves psize above and twice psize below for the labels; a 480 px view
		// with psize 60 gives 300.
		int height = getMeasuredHeight() - psize - psize * 2;
		int width = getMeasuredWidth() - psize;
		System.out.println(height + ":" + width);
		p.setColor(Color.LTGRAY);

		int txtw = timelist.isEmpty() ? 0 : width / timelist.size();
		int xxh = height / 4;
		int maxh = 0;
		// Leaves maxh at xxh * 4, which is height rounded down to a multiple of 4.
		for (int i = 0; i < 5; i++) {
			maxh = xxh * i;
		}
		int hround = Tools.dip2px(context, 50);

		for (int i = 0; i < timelist.size(); i++) {
			String time = timelist.get(i);
			p.setColor(Color.WHITE);
			onTextDraw(canvas, new Rect(psize / 2 + txtw * i, psize / 2
					+ height, psize / 2 + txtw * i + txtw, psize * 3 + height),
					time);

		}

		float pheight = (float)maxh / (float)maxvalue;
		System.out.println(pheight);
		for (int i = 0; i < msglist.size(); i++) {
			Map<String, Object> plist = msglist.get(i);
			float x1 = Float.parseFloat(plist.get("x").toString());
			float y1 = Float.parseFloat(plist.get("y").toString());
			float w = Float.parseFloat(plist.get("w").toString());
			// The float comparison is exact, so only a y of exactly 50 ("50" or "50.0") gets the
			// first color; every other value gets the second.
			if(y1 == 50){
				p.setColor(Color.parseColor("#842aff"));
			}else{
				p.setColor(Color.parseColor("#5300c5"));
			}
			
			float left = txtw / 2 + (psize / 2) + x1;

			// The bar runs from y1 down to the baseline; with baseline 330, scale 0.75, x 10 and w
			// 8, y = 200 covers 180 to 330 px vertically and 10 px plus the column offset
			// horizontally, 8 px wide.
			RectF rect = new RectF(left, (int)((psize / 2)+ height - pheight * y1), left+w,
					(psize / 2) + height); 
					
			canvas.drawRect(rect, p);

		}

	}

	public void onTextDraw(Canvas canvas, Rect targetRect, String testString) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStrokeWidth(Tools.dip2px(context, 1));
		paint.setTextSize(Tools.dip2px(context, 12)); // 字體大小
		paint.setColor(Color.WHITE);
		// 畫出置中文字
		Paint.FontMetricsInt fontMetrics = paint.getFontMetricsInt();

		// Puts the midpoint between the font's top and bottom at the box's vertical center; font
		// top is negative, so subtracting it moves the baseline down.
		int baseline = targetRect.top
				+ (targetRect.bottom - targetRect.top - fontMetrics.bottom
						+ fontMetrics.top) / 2 - fontMetrics.top;
		paint.setTextAlign(Paint.Align.CENTER);
		canvas.drawText(testString, targetRect.centerX(), baseline, paint);
	}
}

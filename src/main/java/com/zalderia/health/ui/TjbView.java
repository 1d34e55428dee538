/*
 * Draws a transparent line chart. refview copies a list of point maps and asks for a redraw.
 * onDraw places each point from its "x" and "y" entries, joins it to the point before it with a
 * translucent line, and marks it with a white dot. Five fixed time labels are centered in equal
 * columns under the plot through onTextDraw. While the point list is empty nothing is drawn, not
 * even the labels.
 */
package com.zalderia.health.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.widget.LinearLayout;

import com.zalderia.health.tools.Tools;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TjbView extends LinearLayout {

	/**
	 * Each map needs "x" and "y" values whose toString parses as a float; a missing key or
	 * non-numeric text throws an exception while drawing.
	 */
	List<Map<String, Object>> msglist = new ArrayList<Map<String, Object>>();
	/**
	 * Data value that reaches the full plot height; larger y values are drawn above the plot top.
	 */
	public int maxvalue = 400;
	List<String> timelist = new ArrayList<String>();

	Context context;

	public TjbView(Context context) {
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

	public void refview(List<Map<String, Object>> list) {
		// The list is cleared and refilled, so later changes to the caller's list appear only
		// after refview is called again.
		msglist.clear();
		msglist.addAll(list);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (msglist.size() != 0) {


			Paint p = new Paint();
			int psize = Tools.dip2px(context, 20);
			// The plot height leaves psize above and twice psize below for the labels; a 480 px
			// view with psize 60 gives height 300.
			int height = getMeasuredHeight() - psize - psize * 2;
			int width = getMeasuredWidth() - psize;


			p.setColor(Color.LTGRAY);


			int txtw = width / timelist.size();
			int xxh = height / 4;
			int maxh = 0;
			// The loop leaves maxh at xxh * 4, which is height rounded down to a multiple of 4:
			// 300 gives 300, and 302 also gives 300.
			for (int i = 0; i < 5; i++) {
				maxh = xxh * i;
			}
			int hround = Tools.dip2px(context, 50);
			for (int i = 0; i < timelist.size(); i++) {
				String time = timelist.get(i);
				p.setColor(Color.WHITE);
				onTextDraw(canvas, new Rect(psize / 2 + txtw * i, psize / 2
						+ height, psize / 2 + txtw * i + txtw, psize * 3
						+ height), time);

			}


			// Pixels per data unit: maxh 300 and maxvalue 400 give 0.75, so y = 200 sits 150 px
			// above the baseline at psize/2 + height.
			float pheight = (float)maxh / (float)maxvalue;

			for (int i = 0; i < msglist.size(); i++) {

				Map<String, Object> plist = msglist.get(i);
				float x1 = Float.parseFloat(plist.get("x").toString());
				float y1 = Float.parseFloat(plist.get("y").toString());
				if (i > 0) {
					Map<String, Object> plist2 = msglist.get(i - 1);
					float x2 = Float.parseFloat(plist2.get("x").toString());
					float y2 = Float.parseFloat(plist2.get("y").toString());

					p.setColor(Color.argb(80, 255, 255, 255));
					p.setStrokeWidth(Tools.dip2px(context, 3));
					// x is a pixel offset from the center of the first label column, not a time,
					// and lines join points in list order, so an unsorted list gives crossing
					// lines.
					canvas.drawLine(txtw / 2 + (psize / 2) + x1, (psize / 2)
									+ height - pheight * y1,
							txtw / 2 + (psize / 2) + x2, (psize / 2) + height
									- pheight * y2, p);
				}
				p.setColor(Color.WHITE);
				p.setAntiAlias(true);
				canvas.drawCircle(txtw / 2 + (psize / 2) + x1, (psize / 2)
								+ height - pheight * y1, Tools.dip2px(context, 4), p);

			}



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
		// is top + (150 - 38) / 2 + 30 = top + 86.
		int baseline = targetRect.top
				+ (targetRect.bottom - targetRect.top - fontMetrics.bottom
				+ fontMetrics.top) / 2 - fontMetrics.top;
		paint.setTextAlign(Paint.Align.CENTER);
		canvas.drawText(testString, targetRect.centerX(), baseline, paint);
	}
}

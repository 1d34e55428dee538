/*
 * Draws a half-ring gauge on a 230 dp square centered horizontally. A gray upper band 17 dp thick
 * goes down first, then a blue arc of startAngle degrees along it, with small circles as rounded
 * ends, and a white disc drawn last hollows both wedges into a band.
 */
package com.zalderia.health.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.zalderia.health.tools.Tools;

public class SportConView extends View {


    Context context;
    public SportConView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }
    float wiwidth;
    public int type = 1;
    public int startAngle = 0;
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        wiwidth = Tools.dip2px(context,17);
        int height = Tools.dip2px(context,230);
        int width = Tools.dip2px(context,230);
        int wix = getMeasuredWidth();

        Paint p = new Paint();
        p.setColor(Color.parseColor("#ececec"));
        canvas.drawArc(new RectF((wix-width)/2, 0, (wix-width)/2 + width, height), 0, -180, true, p);

        canvas.drawCircle((wix-width)/2 + wiwidth/2 ,height/2,wiwidth/2, p );
        canvas.drawCircle((wix-width)/2 + width-wiwidth/2 ,height/2,wiwidth/2, p );


        p.setColor(Color.parseColor("#5771ff"));
        // The arc starts at the left end (-180) and sweeps clockwise, so startAngle 90 reaches the
        // top and 180 fills the band.
        canvas.drawArc(new RectF((wix-width)/2, 0, (wix-width)/2 + width, height), -180, startAngle, true, p);
        canvas.drawCircle((wix-width)/2 + wiwidth/2 ,height/2,wiwidth/2, p );
        // 180 - startAngle converts to the counter-clockwise angle the helper expects. The radius
        // (230 - 17)/2 = 106.5 dp centers the cap within the band, which runs from 98 to 115 dp.
        PointF point = calcCircleCoordinateWithCenter(new PointF(wix/2,height/2),180 - startAngle,(width-wiwidth)/2);
        canvas.drawCircle(point.x ,point.y,wiwidth/2, p );

        p.setColor(Color.WHITE);
        canvas.drawCircle(wix/2, width/2, width/2-wiwidth, p);
    }

    public PointF calcCircleCoordinateWithCenter(PointF ptCircle, float fDegrees,
                                                        float fRadius) { //计算圆上坐标通用公式
        PointF pt = new PointF();
        // y is subtracted below because screen y grows downward: center (100,100), 90 degrees and
        // radius 50 give (100, 50).
        double xx = fRadius * Math.cos(fDegrees * Math.PI / 180);
        double yy = fRadius * Math.sin(fDegrees * Math.PI / 180);
        pt.x = (float)(ptCircle.x + xx);
        pt.y = (float)(ptCircle.y - yy);
        return pt;
    }
}

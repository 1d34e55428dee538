/*
 * Same half-ring gauge as SportConView at a smaller size: a 180 dp square with a 10 dp band. It is
 * gray underneath with a green arc of startAngle degrees on top, rounded at both ends and hollowed
 * by a white disc of radius 80 dp.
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

public class SportConView2 extends View {
    Context context;
    public SportConView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }
    float wiwidth;
    public int type = 1;
    public int startAngle = 0;
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        wiwidth = Tools.dip2px(context,10);
        int height = Tools.dip2px(context,180);
        int width = Tools.dip2px(context,180);
        int wix = getMeasuredWidth();

        Paint p = new Paint();

        p.setColor(Color.parseColor("#ececec"));
        // A -180 sweep from 0 degrees runs counter-clockwise over the top, so the gray wedge
        // covers the upper half; only its outer 10 dp stays visible after the white disc.
        canvas.drawArc(new RectF((wix-width)/2, 0, (wix-width)/2 + width, height), 0, -180, true, p);

        canvas.drawCircle((wix-width)/2 + wiwidth/2 ,height/2,wiwidth/2, p );
        canvas.drawCircle((wix-width)/2 + width-wiwidth/2 ,height/2,wiwidth/2, p );


        p.setColor(Color.parseColor("#00ddaa"));
        canvas.drawArc(new RectF((wix-width)/2, 0, (wix-width)/2 + width, height), -180, startAngle, true, p);
        canvas.drawCircle((wix-width)/2 + wiwidth/2 ,height/2,wiwidth/2, p );
        // The cap sits at radius (180 - 10)/2 = 85 dp, mid-band. For startAngle 45 the helper gets
        // 135 degrees, up and to the left of center, which is where the clockwise arc from -180
        // also ends.
        PointF point = calcCircleCoordinateWithCenter(new PointF(wix/2,height/2),180 - startAngle,(width-wiwidth)/2);
        canvas.drawCircle(point.x ,point.y,wiwidth/2, p );

        p.setColor(Color.WHITE);
        canvas.drawCircle(wix/2, width/2, width/2-wiwidth, p);
    }
    public PointF calcCircleCoordinateWithCenter(PointF ptCircle, float fDegrees,
                                                 float fRadius) { //计算圆上坐标通用公式
        PointF pt = new PointF();
        double xx = fRadius * Math.cos(fDegrees * Math.PI / 180);
        double yy = fRadius * Math.sin(fDegrees * Math.PI / 180);
        pt.x = (float)(ptCircle.x + xx);
        pt.y = (float)(ptCircle.y - yy);
        return pt;
    }
}

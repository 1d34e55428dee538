/*
 * Static feature gates for optional views. Some of them ask OrderNo for a capability of the
 * connected model, and the rest return true for every model and ignore the context.
 */
package com.zalderia.health.product;

import android.content.Context;

import com.zalderia.health.tools.OrderNo;

/**
 * Which screens and settings rows the connected watch model supports (see OrderNo).
 * With no watch connected everything is shown.
 */
public class ProductUtil {

    //血压
    public static boolean isShowBloodView(Context context) {
        // Follows OrderNo.ishadBoold alone.
        return OrderNo.getInstance().ishadBoold(context);
    }

    //心电
    public static boolean isShowelEctrocardiogramView(Context context) {
        // Follows OrderNo.ishadHeardD alone.
        return OrderNo.getInstance().ishadHeardD(context);
    }

    //多运动模式
    public static boolean isShowMoreMovementView(Context context) {
        // Follows OrderNo.ishadSport alone.
        return OrderNo.getInstance().ishadSport(context);
    }

    //语言
    public static boolean isShowSetting16View(Context context) {
        // This and the other constant gates return true whatever the context or watch model.
        return true;
    }

    //消息通知
    public static boolean isShowdevice20View(Context context) {
        return true;
    }

    //久坐提醒
    public static boolean isShowdevice21View(Context context) {
        return true;
    }

    //闹钟
    public static boolean isShowdevice22View(Context context) {
        return true;
    }

    //自动测心率
    public static boolean isShowdevice24View(Context context) {
        return true;
    }

    //查找手环
    public static boolean isShowdevice27View(Context context) {
        // Shares ishadFandiu with isShowdevice29View, so the find-band and anti-lost rows always
        // appear or hide together.
        return OrderNo.getInstance().ishadFandiu(context);
    }

    //防丢
    public static boolean isShowdevice29View(Context context) {
        return OrderNo.getInstance().ishadFandiu(context);
    }

    //惯用手
    public static boolean isShowdevice30View(Context context) {
        // The handedness row follows OrderNo.ishadPdwz.
        return OrderNo.getInstance().ishadPdwz(context);
    }

    //皮肤颜色
    public static boolean isShowdevice31View(Context context) {
        return true;
    }

    //屏幕亮度
    public static boolean isShowdevice32View(Context context) {
        return true;
    }

    //勿扰模式
    public static boolean isShowdevice33View(Context context) {
        return true;
    }
}

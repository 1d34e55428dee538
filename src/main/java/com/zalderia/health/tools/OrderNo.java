/*
 * Decides which features are available from the name of the device stored in BleHandler.myDevice.
 * All nine methods follow one pattern: lowercase the name, then test it for p3, p6 and p1 in that
 * order. With no device, or a name holding none of these, every method returns true; p3 always
 * gives true, and p6 without p3 gives false in every method. The methods differ only on p1:
 * ishadHeardD, ishadFandiu and ishadPdwz return false, and the rest return true. Each call goes
 * through BleHandler.getInstance, which builds the BLE singleton if it does not exist yet.
 */
package com.zalderia.health.tools;

import android.content.Context;

public class OrderNo {
    private OrderNo() {
    }

    private static OrderNo uniqueInstance = null;

    /**
     * Creates the single instance lazily and without synchronization; the object holds no state of
     * its own.
     */
    public static OrderNo getInstance() {
        if (uniqueInstance == null) {
            uniqueInstance = new OrderNo();
        }
        return uniqueInstance;
    }

    /**
     * A device named P6-01 lowercases to p6-01, holds no p3 but does hold p6, so this returns
     * false; a name such as P1-X returns true.
     */
    public boolean ishadBoold(Context context) {
        boolean iscon = true;
        if (BleHandler.getInstance(context).myDevice != null) {

            String dev_id = BleHandler.getInstance(context).myDevice.getName().toLowerCase();


            // p3 is tested first, so a name like p3p6 returns true; p6 is tested before p1, so
            // p1p6 returns false.
            if(dev_id.contains("p3")){
                iscon = true;;
            }else {
                if(dev_id.contains("p6")){
                    iscon = false;
                }else {
                    if(dev_id.contains("p1")){
                        iscon = true;
                    }
                }
            }

        }
        return iscon;
    }

    /**
     * Unlike ishadBoold, a name that contains p1 but neither p3 nor p6 returns false here.
     */
    public boolean ishadHeardD(Context context) {
        boolean iscon = true;
        if (BleHandler.getInstance(context).myDevice != null) {
            String dev_id = BleHandler.getInstance(context).myDevice.getName().toLowerCase();

            if(dev_id.contains("p3")){
                iscon = true;;
            }else {
                if(dev_id.contains("p6")){
                    iscon = false;
                }else {
                    if(dev_id.contains("p1")){
                        iscon = false;
                    }
                }
            }
        }
        return iscon;
    }

    /**
     * A p1 name returns false here, as in ishadHeardD.
     */
    public boolean ishadFandiu(Context context) {
        boolean iscon = true;
        if (BleHandler.getInstance(context).myDevice != null) {
            String dev_id = BleHandler.getInstance(context).myDevice.getName().toLowerCase();
            if(dev_id.contains("p3")){
                iscon = true;;
            }else {
                if(dev_id.contains("p6")){
                    iscon = false;
                }else {
                    if(dev_id.contains("p1")){
                        iscon = false;
                    }
                }
            }
        }
        return iscon;
    }

    /**
     * Gives the same results as ishadBoold: true for p1 and p3, false for p6.
     */
    public boolean ishadDanHeard(Context context) {
        boolean iscon = true;
        if (BleHandler.getInstance(context).myDevice != null) {
            String dev_id = BleHandler.getInstance(context).myDevice.getName().toLowerCase();
            if(dev_id.contains("p3")){
                iscon = true;;
            }else {
                if(dev_id.contains("p6")){
                    iscon = false;
                }else {
                    if(dev_id.contains("p1")){
                        iscon = true;
                    }
                }
            }
        }
        return iscon;
    }

    /**
     * A p1 name returns false here; this is the third and last method that treats p1 like p6.
     */
    public boolean ishadPdwz(Context context) {
        boolean iscon = true;
        if (BleHandler.getInstance(context).myDevice != null) {
            String dev_id = BleHandler.getInstance(context).myDevice.getName().toLowerCase();

            if(dev_id.contains("p3")){
                iscon = true;;
            }else {
                if(dev_id.contains("p6")){
                    iscon = false;
                }else {
                    if(dev_id.contains("p1")){
                        iscon = false;
                    }
                }
            }
        }
        return iscon;
    }

    /**
     * A p1 name returns true here, so only p6 without p3 disables this feature.
     */
    public boolean ishadFs(Context context) {
        boolean iscon = true;
        if (BleHandler.getInstance(context).myDevice != null) {
            String dev_id = BleHandler.getInstance(context).myDevice.getName().toLowerCase();

            if(dev_id.contains("p3")){
                iscon = true;;
            }else {
                if(dev_id.contains("p6")){
                    iscon = false;
                }else {
                    if(dev_id.contains("p1")){
                        iscon = true;
                    }
                }
            }
        }
        return iscon;
    }


    /**
     * A p1 name returns true here; only a p6 name without p3 gives false.
     */
    public boolean ishadLp(Context context) {
        boolean iscon = true;
        if (BleHandler.getInstance(context).myDevice != null) {
            String dev_id = BleHandler.getInstance(context).myDevice.getName().toLowerCase();

            if(dev_id.contains("p3")){
                iscon = true;;
            }else {
                if(dev_id.contains("p6")){
                    iscon = false;
                }else {
                    if(dev_id.contains("p1")){
                        iscon = true;
                    }
                }
            }
        }

        return iscon;
    }


    /**
     * Same result pattern as ishadFs: false only for a name with p6 and no p3.
     */
    public boolean ishadTianqi(Context context) {
        boolean iscon = true;
        if (BleHandler.getInstance(context).myDevice != null) {
            String dev_id = BleHandler.getInstance(context).myDevice.getName().toLowerCase();

            if(dev_id.contains("p3")){
                iscon = true;;
            }else {
                if(dev_id.contains("p6")){
                    iscon = false;
                }else {
                    if(dev_id.contains("p1")){
                        iscon = true;
                    }
                }
            }
        }
        return iscon;
    }

    /**
     * A p1 name returns true here; with no stored device the feature is reported as available.
     */
    public boolean ishadSport(Context context) {
        boolean iscon = true;
        if (BleHandler.getInstance(context).myDevice != null) {
            String dev_id = BleHandler.getInstance(context).myDevice.getName().toLowerCase();
            if(dev_id.contains("p3")){
                iscon = true;;
            }else {
                if(dev_id.contains("p6")){
                    iscon = false;
                }else {
                    if(dev_id.contains("p1")){
                        iscon = true;
                    }
                }
            }

        }
        return iscon;
    }
}

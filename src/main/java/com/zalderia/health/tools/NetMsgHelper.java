/*
 * Checks a server JSON reply, shows an alert when the reply is not a success, and returns true
 * only when re is non-null and its code field equals 100000.
 */
package com.zalderia.health.tools;

import android.content.Context;

import com.zalderia.health.R;

import org.json.JSONException;
import org.json.JSONObject;

public class NetMsgHelper {

    public static boolean showNetMessage(Context context, JSONObject re) {
        boolean isok = false;
        if (re == null) {
            Tools.showAlert3(context, "网络错误");
        } else {
            try {
                // A missing or non-integer code, or a missing data field on failure, throws
                // JSONException and shows the data_error alert instead.
                int code = re.getInt("code");
                if (code == 100000) {
                    isok = true;
                } else {
                    // For any other code, the data field becomes the alert text.
                    String data = re.getString("data");
                    Tools.showAlert3(context, data);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Tools.showAlert3(context, context.getString(R.string.data_error));
            }
        }
        return isok;
    }
}

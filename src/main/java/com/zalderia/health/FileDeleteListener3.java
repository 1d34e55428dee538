/*
 * Deletes a file named by a server reply. A non-null response that NetMsgHelper.showNetMessage
 * accepts has its data.filepath checked by isInDataFolder, and the file is removed only when it
 * sits below the heart, sport, sleep or blood folder that Tools.creatFile gives. A JSON error is
 * printed and leaves the file in place.
 */
package com.zalderia.health;

import com.zalderia.health.action.NetListener;
import com.zalderia.health.tools.NetMsgHelper;
import com.zalderia.health.tools.Tools;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

class FileDeleteListener3 implements NetListener {
    final MainActivity activity;

    FileDeleteListener3(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(JSONObject response) {
        if (response != null) {
            System.out.println(response);
            if (NetMsgHelper.showNetMessage(activity, response)) {
                System.out.println(response);
                try {
                    JSONObject dataobj = response.getJSONObject("data");
                    String filep = dataobj.getString("filepath");
                    if (filep != null) {
                        File file = new File(filep);
                        if (isInDataFolder(file)) {
                            file.delete();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Resolves both sides to canonical paths, so '..' and links are handled before comparing, and
     * requires base plus separator as the prefix: /d/blood/x.txt passes for base /d/blood, while
     * /d/bloodx.txt fails. An IOException returns false.
     */
    private static boolean isInDataFolder(File file) {
        try {
            String target = file.getCanonicalPath();
            for (String name : new String[]{"heart", "sport", "sleep", "blood"}) {
                String base = Tools.creatFile(name);
                if (base != null && target.startsWith(new File(base).getCanonicalPath() + File.separator)) {
                    return true;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }
}

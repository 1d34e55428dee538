package com.zalderia.health.tools;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.View;

import java.io.File;

public class Utils {

    /** The contact's name for the number, or the number itself ("" for none). */
    public static String getContactNameFromPhoneNum(Context context, String phoneNum) {
        if (phoneNum == null) {
            return "";
        }
        String name = phoneNum;
        Cursor c = null;
        try {
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNum));
            c = context.getContentResolver().query(uri,
                    new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
            if (c != null && c.moveToFirst() && c.getString(0) != null) {
                name = c.getString(0);
            }
        } catch (Exception e) {
            // no contacts permission or provider: keep the number
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return name;
    }

    /** Screenshot of the activity's window. */
    public static Bitmap myShot(Activity activity) {
        View view = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** File path of a media content uri, "" when it has none. */
    public static String getRealPathFromURI(Context context, Uri uri) {
        String path = "";
        Cursor c = null;
        try {
            c = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (c != null && c.moveToFirst() && c.getString(0) != null) {
                path = c.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return path;
    }

    public static void deleteFile(String path) {
        new File(path).delete();
    }
}

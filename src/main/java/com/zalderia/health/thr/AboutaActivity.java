/*
 * Shows the about screen with the installed app's version name and a row that opens
 * RecoveryActivity. The version comes from getAppInfo.
 */
package com.zalderia.health.thr;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalderia.health.BaseActivity;
import com.zalderia.health.R;

public class AboutaActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_abouta);

        changeTitle(getString(R.string.about_us));
        showBack();

        TextView findtxt = (TextView) findViewById(R.id.findtxt);
        findtxt.setText(getAppInfo());

        LinearLayout restoreLay = (LinearLayout) findViewById(R.id.restore);
        // Tapping the restore row starts RecoveryActivity on top of this screen. The listener does
        // not finish this activity, so Back returns here.
        restoreLay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(AboutaActivity.this ,  RecoveryActivity.class) ;
                startActivity(intent);

            }
        });

    }

    /**
     * Reads versionName from the package manager for this app's own package. Any exception during
     * the lookup is swallowed, and the fixed text "1.0" is shown instead.
     */
    private String getAppInfo() {
        try {
            String pkName = getPackageName();
            String versionName = getPackageManager().getPackageInfo(
                    pkName, 0).versionName;
            return versionName;
        } catch (Exception e) {
        }
        return "1.0";
    }


}

package com.zalderia.health.thr;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.zalderia.health.BaseActivity;
import com.zalderia.health.R;
import com.zalderia.health.tools.Tools;

import java.text.DateFormatSymbols;

/**
 * Repeat days: the extra "week" ("1,3,5", 1 = Monday .. 7 = Sunday) ticks the days, and OK
 * returns the ticked days in the same form. At least one day must be ticked.
 */
public class WeekActivity extends BaseActivity {

    ListView week_list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_week);

        changeTitle(getString(R.string.l2_repeat));
        showBack();

        // Calendar numbers the days from Sunday = 1, the watch from Monday = 1
        String[] names = DateFormatSymbols.getInstance(
                getResources().getConfiguration().locale).getWeekdays();
        String[] days = new String[7];
        for (int i = 0; i < 7; i++) {
            days[i] = names[(i + 1) % 7 + 1];
        }
        week_list = (ListView) findViewById(R.id.week_list);
        week_list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        week_list.setAdapter(new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_multiple_choice, days));

        String week = getIntent().getStringExtra("week");
        if (week != null) {
            for (String s : week.split(",")) {
                s = s.trim();
                if (s.matches("[1-7]")) {
                    week_list.setItemChecked(Integer.parseInt(s) - 1, true);
                }
            }
        }

        Button week_ok = (Button) findViewById(R.id.week_ok);
        week_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String week = "";
                for (int i = 0; i < 7; i++) {
                    if (week_list.isItemChecked(i)) {
                        week += (week.length() > 0 ? "," : "") + (i + 1);
                    }
                }
                if (week.length() == 0) {
                    Tools.showAlert3(_context, getString(R.string.pls_select));
                    return;
                }
                Intent intent = new Intent();
                intent.putExtra("week", week);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }
}

/*
 * Shows the saved movement records in a list and lets the user start a new session or delete a
 * record. onCreateView builds the list with a TwoAdapter over ls and wires a long-press delete
 * dialog and the start buttons. A background thread then waits 100 ms and posts getValue to the UI
 * thread, which reloads ls from Tools.getRunList. showView chooses between the runfbtn layout and
 * the single btn_run, so both fields must be set before it runs. Deleting removes the record
 * through Tools and rewrites the stored list from what remains in ls.
 */
package com.zalderia.health.two;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.wevey.selector.dialog.DialogInterface;
import com.wevey.selector.dialog.MDAlertDialog;
import com.zalderia.health.R;
import com.zalderia.health.adapter.TwoAdapter;
import com.zalderia.health.model.RunInfo;
import com.zalderia.health.product.ProductUtil;
import com.zalderia.health.tools.OrderNo;
import com.zalderia.health.tools.Tools;
import com.zalderia.health.ui.NavigationBar;

import java.util.ArrayList;
import java.util.List;

public class TwoFragmen extends Fragment {
    View view;
    /**
     * The one list the adapter is built with. getValue and the delete handler edit this instance
     * in place and then call notifyDataSetChanged, rather than assigning a new list.
     */
    List<RunInfo> ls = new ArrayList<>();
    TwoAdapter twoAdapter;
    /**
     * Position of the row last long-pressed. It is written when the dialog opens and read only
     * when the dialog's delete button is pressed.
     */
    int delIndex = 0;
    LinearLayout runfbtn;
    Button btn_run;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_two, container, false);
        NavigationBar bar = (NavigationBar) view.findViewById(R.id.navigationbar);
        bar.setTitle(getString(R.string.movement));
        ListView listview = (ListView) view.findViewById(R.id.listview);
        twoAdapter = new TwoAdapter(getContext(), ls);
        listview.setAdapter(twoAdapter);
        // TwoAdapter is also the item click listener, so plain taps are handled there, while long
        // presses go to the listener below.
        listview.setOnItemClickListener(twoAdapter);
        listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is kept in a field because the dialog's button callback runs later
                // and has no position of its own.
                delIndex = position;
                MDAlertDialog dialog = new MDAlertDialog.Builder(getActivity())
                        .setHeight(0.21f)
                        .setWidth(0.7f)
                        .setTitleVisible(true)
                        .setTitleText(getString(R.string.prompt))
                        .setTitleTextColor(R.color.black_light)
                        .setContentText(getString(R.string.is_sdelete))
                        .setContentTextColor(R.color.black_light)
                        .setLeftButtonText(getString(R.string.cancel))
                        .setLeftButtonTextColor(R.color.gray)
                        .setRightButtonText(getString(R.string.delete))
                        .setRightButtonTextColor(R.color.black_light)
                        .setTitleTextSize(16)
                        .setContentTextSize(14)
                        .setButtonTextSize(14)
                        .setOnclickListener(new com.wevey.selector.dialog.DialogInterface.OnLeftAndRightClickListener<MDAlertDialog>() {
                            @Override
                            public void clickLeftButton(MDAlertDialog dialog, View view) {
                                dialog.dismiss();
                            }

                            @Override
                            public void clickRightButton(MDAlertDialog dialog, View view) {
                                // Confirming delete removes the record's stored data by its
                                // listUuid, drops the row from ls, refreshes the list and then
                                // saves the shortened ls, so the saved list matches what is shown.
                                RunInfo dinfo = ls.get(delIndex);
                                Tools.delRunMsg(dinfo.listUuid, getContext());
                                ls.remove(delIndex);
                                twoAdapter.notifyDataSetChanged();
                                Tools.saveRunList(ls, getContext());
                                dialog.dismiss();
                            }
                        })
                        .build();
                dialog.show();
                // Returning true marks the long press as handled, so the item click listener is
                // not also called for this press.
                return true;
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // An interrupted sleep is ignored and the load still goes ahead.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
                // getValue changes the list and adapter behind the ListView, so it has to run on
                // the UI thread; it is skipped if the fragment was detached during the wait.
                if (getActivity() == null) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getValue();
                    }
                });
            }
        }).start();

        ImageView walkBtn = (ImageView) view.findViewById(R.id.walkBtn);
        walkBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(getContext(),RunActivity.class);
                // Each of these four buttons opens RunActivity with its own sportType extra (0, 1,
                // 3 or 4), while btn_run below passes none.
                intent.putExtra("sportType",0);
                startActivity(intent);
            }
        });
        ImageView runBtn = (ImageView) view.findViewById(R.id.runBtn);
        runBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(getContext(),RunActivity.class);
                intent.putExtra("sportType",1);
                startActivity(intent);
            }
        });
        ImageView rideBtn = (ImageView) view.findViewById(R.id.rideBtn);
        rideBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(getContext(),RunActivity.class);
                intent.putExtra("sportType",3);
                startActivity(intent);
            }
        });
        ImageView fitnessBtn = (ImageView) view.findViewById(R.id.fitnessBtn);
        fitnessBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(getContext(),RunActivity.class);
                intent.putExtra("sportType",4);
                startActivity(intent);
            }
        });
        btn_run = (Button) view.findViewById(R.id.btn_runBtn);
        btn_run.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(getContext(),RunActivity.class);
                startActivity(intent);
            }
        });
        // runfbtn and btn_run are both looked up before showView, which sets the visibility of
        // each.
        runfbtn = (LinearLayout)view.findViewById(R.id.runfbtn);
        showView();
        return view;
    }
    /**
     * Reloads the visible records. Visibility is recomputed first, then ls is emptied and refilled
     * from Tools.getRunList before the adapter is told to redraw; it reads getContext, so it
     * relies on the fragment still being attached.
     */
    public void getValue(){
        showView();
        ls.clear();
        ls.addAll(Tools.getRunList(getContext()));
        twoAdapter.notifyDataSetChanged();
    }
    /**
     * Shows exactly one of the two start controls: when ProductUtil.isShowMoreMovementView is true
     * the runfbtn layout is visible and btn_run is gone, otherwise the reverse.
     */
    public void  showView(){

            boolean MoreMovemenFlag=ProductUtil.isShowMoreMovementView(getContext());
            Log.e("tlq", "OneFragment MoreMovemenFlag="+MoreMovemenFlag);
            if(MoreMovemenFlag){
                runfbtn.setVisibility(View.VISIBLE);
                btn_run.setVisibility(View.GONE);
            }
            else {
                runfbtn.setVisibility(View.GONE);
                btn_run.setVisibility(View.VISIBLE);
            }

    }
    /**
     * Same either-or toggle as showView, but driven by OrderNo.ishadSport instead of the product
     * check.
     */
    private void loadview() {
        if(OrderNo.getInstance().ishadSport(getContext())){
            runfbtn.setVisibility(View.VISIBLE);
            btn_run.setVisibility(View.GONE);
        }
        else {
            btn_run.setVisibility(View.VISIBLE);
            runfbtn.setVisibility(View.GONE);
        }
    }

}

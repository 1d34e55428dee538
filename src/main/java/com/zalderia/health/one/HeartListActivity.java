/*
 * Lists the heart records read through Tools.readHrList and lets the user open or delete them.
 * Each entry is a string: tapping passes it as timeStr to HeartMsgActivity. A confirmed long press
 * removes it both from storage via Tools.delHrList and from msglist. loadNet downloads the user's
 * records from /heartlinelist, stores each under a formatted time string with Tools.saveHrList,
 * then reloads the list from storage; testzd posts points for analysis and opens HreatImgActivity
 * with the reply.
 */
package com.zalderia.health.one;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zalderia.health.BaseActivity;
import com.zalderia.health.R;
import com.zalderia.health.action.NetListener;
import com.zalderia.health.adapter.HeartListAdapter;
import com.zalderia.health.tools.NetMsgHelper;
import com.zalderia.health.tools.NetTools;
import com.zalderia.health.tools.Tools;
import com.zalderia.health.tools.UserUdid;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HeartListActivity extends BaseActivity {

    ListView listview;
    HeartListAdapter adapter;

    /**
     * Backing list shared with the adapter; after changing it, notifyDataSetChanged must be called
     * for the ListView to show the change.
     */
    List<String> msglist = new ArrayList<>();

    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_heart_list);
        changeTitle(getString(R.string.record));
        showBack();

        // Filled from storage once, before the adapter is created.
        msglist.addAll(Tools.readHrList(_context));

        listview = (ListView)findViewById(R.id.listview);
        adapter = new HeartListAdapter(_context,msglist);
        listview.setAdapter(adapter);

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                String timeStr = msglist.get(i);
                Intent intent = new Intent(_context,HeartMsgActivity.class);
                intent.putExtra("timeStr",timeStr);
                startActivity(intent);
            }
        });

        listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int index, long l) {
                new AlertDialog.Builder(HeartListActivity.this)
                        .setTitle(_context.getString(R.string.delete)+"?")
                        .setMessage(_context.getString(R.string.delete)+"?")
                        .setPositiveButton(_context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                String timeStr = msglist.get(index);
                                Tools.delHrList(timeStr,_context);
                                msglist.remove(index);
                                adapter.notifyDataSetChanged();
                            }
                        }).setNegativeButton(_context.getString(R.string.cancel), null).show();
                // Returning true consumes the long press, so the click listener does not also open
                // the record.
                return true;
            }
        });

    }

    /**
     * Same request as HeartLineActivity.testzd: the points go as JSON array text in lead_data, and
     * a JSONException is only printed. A non-null reply opens HreatImgActivity; a null one shows
     * an alert.
     */
    public void testzd(List<Integer> testlist2){

        progressDialog = ProgressDialog.show(this,getString(R.string.prompt),"",true,false);

        JSONObject object = new JSONObject();
        try {
            object.put("name" , "test");
            object.put("age" , Tools.readAge(_context));
            object.put("gender" , "");
            object.put("cellphone" , Tools.readString("phonexxx",_context,"123456789"));

            object.put("lead_name" , "lead_name");
            object.put("lead_data",new JSONArray(testlist2).toString());

            object.put("scale_value" , 50);
            object.put("sample_base" , 83);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        NetTools.getInstance().postAsynHttp(this,false,"", object, new NetListener() {
            @Override
            public void onResponse(JSONObject msg) {
                progressDialog.dismiss();

                if(msg!=null) {

                    Intent intent = new Intent(HeartListActivity.this, HreatImgActivity.class);
                    intent.putExtra("msg", msg.toString());
                    startActivity(intent);

                }else{
                    Tools.showAlert3(HeartListActivity.this,"");
                }
            }
        });

    }

    public void loadNet(){

        progressDialog = ProgressDialog.show(this,getString(R.string.prompt),getString(R.string.l_loading),true,false);
        JSONObject object = new JSONObject();
        try {
            // Records are requested for the id returned by UserUdid.getudid.
            object.put("userId" , UserUdid.getudid(getApplicationContext()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        NetTools.getInstance().postMsgAsynHttp(this,"/heartlinelist", object, new NetListener() {
            @Override
            public void onResponse(JSONObject response) {
                progressDialog.dismiss();
                if(response != null){
                    Tools.showAlert3(HeartListActivity.this,"");
                    System.out.println(response);
                    // Records are parsed only when NetMsgHelper.showNetMessage accepts the
                    // response.
                    if(NetMsgHelper.showNetMessage(getApplicationContext(),response)){


                        try {
                            JSONArray mlist = response.getJSONArray("data");
                            for(int i = 0;i<mlist.length();i++){
                                JSONObject dlist = mlist.getJSONObject(i);
                                // time is in epoch milliseconds and becomes a yyyy-MM-dd HH:mm:ss
                                // string in the device's time zone, the same form
                                // HeartLineActivity saves under. data is itself JSON array text
                                // and is parsed a second time.
                                long ltime = dlist.getLong("time");
                                Date currentTime = new Date(ltime);
                                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                String dateString = formatter.format(currentTime);
                                String data = dlist.getString("data");
                                JSONArray alist = new JSONArray(data);
                                List<Integer> blist = new ArrayList<>();


                                for(int j = 0;j<alist.length();j++){
                                    blist.add(alist.getInt(j));
                                }
                                // Each record is written as it is parsed, so a JSONException
                                // partway through leaves the earlier records stored but skips the
                                // list refresh below.
                                Tools.saveHrList(blist,dateString,_context);
                            }

                            // The list is rebuilt from storage rather than from the response, so
                            // it reflects everything readHrList returns after the new records are
                            // saved.
                            msglist.clear();
                            msglist.addAll(Tools.readHrList(_context));
                            adapter.notifyDataSetChanged();

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }else{
                        NetMsgHelper.showNetMessage(getApplicationContext(),null);
                    }
                }
            }
        });
    }


}

/*
 * Registers a new account. The account field is posted to /blvcode to request a verification code,
 * and then the account, password, code and a device id from UserUdid are posted to /register. Both
 * requests share one OkHttpClient and are enqueued asynchronously; their results are handled on
 * the UI thread, where reply codes map to alert strings. Requesting a code starts a background
 * countdown thread that updates the code button through the handler. A reply code of 100000 from
 * /register records the login through Tools.saveLogin and replaces this screen with MainActivity.
 */
package com.zalderia.health.login;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.zalderia.health.BaseActivity;
import com.zalderia.health.MainActivity;
import com.zalderia.health.R;
import com.zalderia.health.tools.NetTools;
import com.zalderia.health.tools.Tools;
import com.zalderia.health.tools.UserUdid;
import com.zalderia.health.ui.ActionSheetDialog;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends BaseActivity {
    private EditText field_account, field_password;
    private CheckBox check_show_pwd;
    Button btn_register_finish;
    private EditText code;
    private ProgressDialog progressDialog;
    /**
     * Built once in onCreate with 10-second connect and read timeouts and used for both the code
     * request and the registration request.
     */
    OkHttpClient client;
    Button codebtn;
    Context context;
    Dialog loadDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build();
        field_account = (EditText) findViewById(R.id.field_account);
        field_password = (EditText) findViewById(R.id.field_password);
        code= (EditText) findViewById(R.id.code);
        btn_register_finish = (Button) findViewById(R.id.btn_register_finish);
        codebtn= (Button) findViewById(R.id.codebtn);
        changeTitle(getString(R.string.register));
        showBack();
        context=this;

        btn_register_finish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Validation happens in two layers: this listener checks lengths (account at least
                // 8, password at least 6) and shows a message for each, then regAction checks for
                // blank values; a 10-character account with a 5-character password stops at the
                // password message.
                if(field_account.length()<8){
                    Tools.showAlert3(context,getString(R.string.username_is_too_short));
                    return;
                }

                if(field_password.length()<6)
                {
                    Tools.showAlert3(context,getString(R.string.password_length_must_be_less_than_8));
                    return;
                }
                regAction();
            }
        });
        codebtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                codeAction();
            }
        });

    }
    public void codeAction()
    {
        final String regUsername = field_account.getText().toString();
        // An account made only of spaces counts as empty here, so neither the countdown nor the
        // request starts.
        if (regUsername==null||regUsername.trim().equals("")){
            Tools.showAlert3(context,getString(R.string.username_cannot_be_null));
            return ;
        }
        // The countdown starts before the request is sent, so the button stays locked for the full
        // minute regardless of the request's outcome.
        waitCode();
        RequestBody requestBodyPost = new FormBody.Builder()
                .add("username",regUsername)
                .build();

        Request requestPost = new Request.Builder()
                .url(NetTools.baseUrl+"/blvcode")
                .post(requestBodyPost)
                .build();
        client.newCall(requestPost).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Tools.showAlert3(_context,getString(R.string.network_error));
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A null body from NetTools.readBody ends handling with no alert; otherwise the
                // body is logged and then parsed on the UI thread.
                final String string = NetTools.readBody(call, response, this);
                if (string == null) {
                    return;
                }

                Log.d("shi",string);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject logjsonobect = new JSONObject(string);

                            int code = logjsonobect.getInt("code");
                            // Besides the codes handled on the reset screen, this also maps 100007
                            // and 100003 to their own alerts; 100000 does nothing because the
                            // countdown is already running, and any other value shows the
                            // data-error alert.
                            if(code==100000){

                            }else{
                                Log.d("shi",code+"");
                                if(code==100002){
                                    Tools.showAlert3(_context,getString(R.string.username_does_not_exist));
                                }else if(code==100009){
                                    Tools.showAlert3(_context,getString(R.string.please_enter_a_mobile_phone_or_mailbox));

                                }else if(code==100004){
                                    Tools.showAlert3(_context,getString(R.string.password_error));
                                }else if(code==100007){
                                    Tools.showAlert3(_context,getString(R.string.incorrect_verification_code));
                                }else if(code==100003)
                                {
                                    Tools.showAlert3(_context,getString(R.string.User_name_already_exists));
                                }
                                else{
                                    Tools.showAlert3(_context,getString(R.string.data_error));
                                }


                            }
                        } catch (JSONException e) {
                            Tools.showAlert3(_context,getString(R.string.data_error));
                        }
                    }
                });
            }
        });
    }


    // Updates the code button while the resend countdown runs
    Handler handler =new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // what 100 shows the remaining-time text from obj and keeps the button disabled; what
            // 101 ends the countdown by re-enabling the button and restoring its label.
            if(msg.what==100)
            {
                codebtn.setText(msg.obj.toString());
                codebtn.setEnabled(false);
            }else if(msg.what==101){
                codebtn.setEnabled(true);
                codebtn.setText(getString(R.string.get_code));
            }


            super.handleMessage(msg);
        }
    };
    public void waitCode()
    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Sends 61 ticks, 60s down to 0s, with a one-second sleep after each, and then a
                // single 101 message; the sleeps are why this runs on a separate thread instead of
                // the UI thread.
                int i=60;
                for(;i>=0;i--)
                {
                    Message msg=new Message();
                    msg.what=100;
                    msg.obj=i+"s";
                    handler.sendMessage(msg);
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        // An interrupt only shortens one wait; counting continues.
                        e.printStackTrace();
                    }
                }
                handler.sendEmptyMessage(101);

            }
        }).start();
    }
    //注册
    public void regAction() {
        // Checks run in the order account, code, password, and the first blank one shows its alert
        // and stops; an account of 8 spaces passes the length check in the click listener but is
        // rejected here by trim.
        final String regUsername = field_account.getText().toString();
        if (regUsername==null||regUsername.trim().equals("")){
            Tools.showAlert3(context,getString(R.string.username_cannot_be_null));
            return ;
        }
        final String regCode = code.getText().toString();
        if (regCode==null||regCode.trim().equals("")){
            Tools.showAlert3(context,getString(R.string.code_cannot_be_null));
            return ;
        }
        final String regPassword = field_password.getText().toString();
        if (regPassword==null||regPassword.trim().equals("")){
            Tools.showAlert3(context,getString(R.string.password_cannot_be_null));
            return ;
        }
        // Indeterminate and not cancelable, so it stays up until one of the callbacks below
        // dismisses it on the UI thread.
        progressDialog = ProgressDialog.show(this,  getString(R.string.prompt),  getString(R.string.l_loading), true, false);
        // dev_id is read from UserUdid when the request is built; the account, password and code
        // go as typed, without trimming.
        RequestBody requestBodyPost = new FormBody.Builder()
                .add("username",regUsername)
                .add("password",regPassword)
                .add("vcode",regCode)
                .add("dev_id", UserUdid.getudid(getApplicationContext()))
                .build();

        Request requestPost = new Request.Builder()
                .url(NetTools.baseUrl+"/register")
                .post(requestBodyPost)
                .build();
        client.newCall(requestPost).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            // OkHttp calls onFailure on its own thread, so dismissing the dialog and showing the
            // alert are posted to the UI thread; a connect or read that takes longer than 10
            // seconds also lands here.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog.dismiss();
                    Tools.showAlert3(_context,getString(R.string.network_error));
                }
            });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String string = NetTools.readBody(call, response, this);
                if (string == null) {
                    return;
                }
                Log.d("oooooo",string);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The dialog is dismissed before parsing, so it closes even when the body
                        // is not valid JSON and the catch shows the data-error alert.
                        progressDialog.dismiss();
                        try {
                            JSONObject logjsonobect = new JSONObject(string);

                            int code = logjsonobect.getInt("code");

                            Log.d("shi1",code+"");
                            // Only 100000 counts as success; the login flag is saved before
                            // goMain, so it is already stored when MainActivity starts.
                            if(code==100000){
                                Tools.saveLogin(true, _context);
                                goMain();
                            }else{
                                if(code==100002) {
                                    Tools.showAlert3(_context,getString(R.string.username_does_not_exist));
                                }else if(code==100009){
                                    Tools.showAlert3(_context,getString(R.string.please_enter_a_mobile_phone_or_mailbox));
                                }else if(code==100004){
                                    Tools.showAlert3(_context,getString(R.string.password_error));
                                }else if(code==100007){
                                    Tools.showAlert3(_context,getString(R.string.incorrect_verification_code));
                                }else if(code==100003)
                                {
                                    Tools.showAlert3(_context,getString(R.string.User_name_already_exists));
                                }
                                else{
                                    Tools.showAlert3(_context,getString(R.string.data_error));
                                }
                            }
                        } catch (JSONException e) {
                            Tools.showAlert3(_context,getString(R.string.data_error));
                        }
                    }
                });
            }
        });
    }

    public void goMain() {

        // Calling finish() after startActivity removes this screen from the back stack, so
        // pressing Back on the main screen does not return to registration.
        Intent mainIntent = new Intent(RegisterActivity.this,MainActivity.class);
        startActivity(mainIntent);
        finish();
    }

    public void perMsg(byte[] aa) {

    }


    public void showDevlist(String str) {
        System.out.println(str);
        // A null str throws NullPointerException here. The exact string 1 goes to registerAction.
        // An empty string is caught by the length check below, which shows an alert and returns.
        // Anything else becomes one sheet item per comma-separated entry, so a,b gives two items.
        if (str.equals("1")) {
            registerAction();
        } else {
            final String[] devArray = str.split(",");
            if (str.length() == 0) {
                Tools.showAlert3(RegisterActivity.this, "正在搜寻手表...");
                return;
            } else {
                ActionSheetDialog dialog = new ActionSheetDialog(this);
                dialog.builder();

                // The sheet can be closed with Back or by touching outside it.
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(true);
                for (String dev : devArray) {
                    dialog.addSheetItem(dev, ActionSheetDialog.SheetItemColor.Blue,
                            new ActionSheetDialog.OnSheetItemClickListener() {
                                @Override
                                public void onClick(int which) {

                                    // which is treated as 1-based, so the first item (which equals
                                    // 1) maps to devArray[0].
                                    String selectedStr = devArray[which - 1];
                                }
                            });
                }

                dialog.show();
            }
        }
    }


    public void registerAction() {

        String regUsername = field_account.getText().toString().trim();



        String regPassword = field_password.getText().toString().trim();


    }

    public void saveUserMsg(){
        // Writes the typed account and password, untrimmed, to the private preferences file
        // smartam_user, replacing earlier entries; commit() performs the write synchronously on
        // the calling thread.
        SharedPreferences sp = getSharedPreferences("smartam_user", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("username", field_account.getText().toString());
        editor.putString("password", field_password.getText().toString());
        editor.commit();
    }


}

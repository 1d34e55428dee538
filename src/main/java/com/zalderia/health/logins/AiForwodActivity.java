/*
 * Runs a password-reset screen: the user enters an account, asks for a verification code, then
 * submits that code with a new password. The code button calls codeAction, which starts waitCode's
 * background countdown and posts the account to /blvcode. The finish button checks lengths and
 * then calls backActionaa, which posts account, password and code to /changePwd. The countdown
 * thread changes the button only through the handler, so view changes run on the main thread, and
 * both response callbacks switch to the UI thread before reading the JSON "code" and showing an
 * alert.
 */
package com.zalderia.health.logins;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.zalderia.health.BaseActivity;
import com.zalderia.health.R;
import com.zalderia.health.tools.NetTools;
import com.zalderia.health.tools.Tools;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class AiForwodActivity extends BaseActivity {
    Button btn_register_finish;
    private CheckBox check_show_pwd;
    /**
     * Shared by both requests and built in onCreate with 10-second connect and read timeouts, so a
     * stalled connect or read ends in onFailure instead of waiting indefinitely.
     */
    OkHttpClient client;
    private EditText code;
    Button codebtn;
    Context context;
    private EditText field_account;
    private EditText field_password;
    Dialog loadDialog;
    private ProgressDialog progressDialog;

    /**
     * Created during construction on the main thread, so it is bound to the main looper;
     * waitCode's worker thread posts here so that button changes run on the main thread. Message
     * 100 carries the remaining seconds in obj and keeps the button disabled; message 101
     * re-enables it and restores the get_code label.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(msg.what==100){
                AiForwodActivity.this.codebtn.setText(msg.obj.toString());
                AiForwodActivity.this.codebtn.setEnabled(false);
            }else if(msg.what==101){
                AiForwodActivity.this.codebtn.setEnabled(true);
                AiForwodActivity.this.codebtn.setText(AiForwodActivity.this.getString(R.string.get_code));
            }

            super.handleMessage(msg);
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ai_forwod);
        this.client= new OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).readTimeout(10, TimeUnit.SECONDS).build();
        this.field_account = (EditText) findViewById(R.id.field_account);
        this.field_password = (EditText) findViewById(R.id.field_password);
        this.code = (EditText) findViewById(R.id.code);
        this.btn_register_finish = (Button) findViewById(R.id.btn_register_finish);
        this.codebtn = (Button) findViewById(R.id.codebtn);
        changeTitle(getString(R.string.retrieve_password));
        showBack();
        this.context = this;
        // These length checks run before backActionaa's own blank checks; a 7-character account,
        // for example, stops here with username_is_too_short and no request is sent.
        this.btn_register_finish.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // EditText.length() counts raw characters, spaces included, so an account of eight
                // spaces passes here and is caught as blank only inside backActionaa.
                if (AiForwodActivity.this.field_account.length() < 8) {
                    Tools.showAlert3(AiForwodActivity.this.context, AiForwodActivity.this.getString(R.string.username_is_too_short));
                } else if (AiForwodActivity.this.field_password.length() < 8) {
                    Tools.showAlert3(AiForwodActivity.this.context, AiForwodActivity.this.getString(R.string.password_length_must_be_less_than_8));
                } else {
                    AiForwodActivity.this.backActionaa();
                }
            }
        });
        this.codebtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AiForwodActivity.this.codeAction();
            }
        });
    }

    /**
     * Requires only a non-blank account, not the 8-character minimum the finish button enforces.
     * The countdown starts before the request is built, so the button stays locked for about a
     * minute even when the server rejects the account.
     */
    public void codeAction() {
        String account = this.field_account.getText().toString();
        if (account == null || account.trim().equals("")) {
            Tools.showAlert3(this.context, getString(R.string.username_cannot_be_null));
            return;
        }
        waitCode();
        RequestBody requestBodyPost = new FormBody.Builder().add("username", account).build();
        // enqueue hands the call to OkHttp's own threads and returns at once, so onFailure and
        // onResponse run off the main thread.
        client.newCall(new Request.Builder().url(NetTools.baseUrl + "/blvcode").post(requestBodyPost).build()).enqueue(new okhttp3.Callback() {
            // A network failure shows network_error.
            public void onFailure(Call call, IOException e) {
                Tools.showAlert3(AiForwodActivity.this._context, AiForwodActivity.this.getString(R.string.network_error));
            }

            public void onResponse(Call call, Response response) throws IOException {
                // When readBody gives null the callback ends here with no alert.
                final String responseText = NetTools.readBody(call, response, this);
                if (responseText == null) {
                    return;
                }
                // JSON parsing and alerts run on the UI thread because showAlert3 is given a view
                // context.
                AiForwodActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            JSONObject obj = new JSONObject(responseText);
                            int code = obj.getInt("code");
                            // 100000 means the code was sent, and nothing is shown. Any code not
                            // listed falls to data_error, and so does malformed JSON.
                            if (code != 100000) {
                                if (code == 100002) {
                                    Tools.showAlert3(AiForwodActivity.this._context, AiForwodActivity.this.getString(R.string.username_does_not_exist));
                                } else if (code == 100009) {
                                    Tools.showAlert3(AiForwodActivity.this._context, AiForwodActivity.this.getString(R.string.please_enter_a_mobile_phone_or_mailbox));
                                } else if (code == 100004) {
                                    Tools.showAlert3(AiForwodActivity.this._context, AiForwodActivity.this.getString(R.string.password_error));
                                } else {
                                    Tools.showAlert3(AiForwodActivity.this._context, AiForwodActivity.this.getString(R.string.data_error));
                                }
                            }
                        } catch (JSONException e) {
                            Tools.showAlert3(AiForwodActivity.this._context, AiForwodActivity.this.getString(R.string.data_error));
                        }
                    }
                });
            }
        });
    }

    /**
     * Each call starts a new thread that sends 61 messages, "60s" down to "0s", one second apart,
     * and then message 101. A tap at t=0 therefore shows 60s, shows 59s at about t=1, and
     * re-enables the button at about t=61. From the first handled message on, the button is
     * disabled, so later taps cannot start a second countdown.
     */
    public void waitCode() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i=60;i>=0;i--){
                    Message msg = new Message();
                    msg.what=100;
                    msg.obj=i+"s";
                    handler.sendMessage(msg);
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                handler.sendEmptyMessage(101);
            }
        }).start();
    }

    /**
     * Checks account, code and password in that order and stops at the first blank one, so at most
     * one alert appears per tap. trim is used only for the blank test; the values are sent exactly
     * as typed.
     */
    public void backActionaa() {
        String account = this.field_account.getText().toString();
        if (account == null || account.trim().equals("")) {
            Tools.showAlert3(this.context, getString(R.string.username_cannot_be_null));
            return;
        }
        String codes = this.code.getText().toString();
        if (codes == null || codes.trim().equals("")) {
            Tools.showAlert3(this.context, getString(R.string.code_cannot_be_null));
            return;
        }
        String password = this.field_password.getText().toString();
        if (password == null || password.trim().equals("")) {
            Tools.showAlert3(this.context, getString(R.string.password_cannot_be_null));
            return;
        }
        // Indeterminate and not cancelable, so Back does not close it; the failure path and the
        // response path that reaches the UI thread both dismiss it.
        this.progressDialog = ProgressDialog.show(this, getString(R.string.prompt), getString(R.string.l_loading), true, false);
        // Posts all three values to /changePwd under the form keys username, password and vcode.
        RequestBody requestBodyPost = new FormBody.Builder().add("username", account).add("password", password).add("vcode", codes).build();
        client.newCall(new Request.Builder().url(NetTools.baseUrl + "/changePwd").post(requestBodyPost).build()).enqueue(new okhttp3.Callback() {
            public void onFailure(Call call, IOException e) {
                AiForwodActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        // On failure the dialog is closed and network_error is shown.
                        AiForwodActivity.this.progressDialog.dismiss();
                        Tools.showAlert3(AiForwodActivity.this._context, AiForwodActivity.this.getString(R.string.network_error));
                    }
                });
            }

            public void onResponse(Call call, Response response) throws IOException {
                final String responseText = NetTools.readBody(call, response, this);
                if (responseText == null) {
                    return;
                }
                // The raw reply is logged before parsing, so a malformed body can still be seen in
                // the log.
                Log.e("tlq","忘记密码string=="+responseText);
                AiForwodActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        AiForwodActivity.this.progressDialog.dismiss();
                        try {
                            JSONObject obj = new JSONObject(responseText);
                            int code = obj.getInt("code");
                            // Only 100000 counts as success: the success alert is shown and
                            // finish() closes this screen straight away.
                            if (code == 100000) {
                                Tools.showAlert3(AiForwodActivity.this._context, AiForwodActivity.this.getString(R.string.success));
                                AiForwodActivity.this.finish();
                            } else if (code == 100002) {
                                Tools.showAlert3(AiForwodActivity.this._context, AiForwodActivity.this.getString(R.string.username_does_not_exist));
                            } else if (code == 100009) {
                                Tools.showAlert3(AiForwodActivity.this._context, AiForwodActivity.this.getString(R.string.please_enter_a_mobile_phone_or_mailbox));
                            } else if (code == 100004) {
                                Tools.showAlert3(AiForwodActivity.this._context, AiForwodActivity.this.getString(R.string.password_error));
                            } else {
                                Tools.showAlert3(AiForwodActivity.this._context, AiForwodActivity.this.getString(R.string.data_error));
                            }
                        } catch (JSONException e) {
                            Tools.showAlert3(AiForwodActivity.this._context, AiForwodActivity.this.getString(R.string.data_error));
                        }
                    }
                });
            }
        });
    }
}

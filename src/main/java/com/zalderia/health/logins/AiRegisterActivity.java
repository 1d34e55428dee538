/*
 * Runs the sign-up screen: the user enters an account, asks for a verification code, then submits
 * the code and a password to create the account. codeAction starts waitCode's handler-driven
 * countdown and posts the account to /blvcode. The finish button's length checks lead to
 * regAction, which posts to /register together with a device id. On a success code,
 * saveLogin(true) is called and goMain replaces this screen with MainActivity. showDevlist builds
 * an action sheet from a comma-separated list, and saveUserMsg writes the typed account and
 * password to private preferences.
 */
package com.zalderia.health.logins;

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
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class AiRegisterActivity extends BaseActivity {
    Button btn_register_finish;
    private CheckBox check_show_pwd;
    /**
     * Shared by both requests; built in onCreate with 10-second connect and read timeouts, so a
     * stalled server ends in onFailure instead of waiting indefinitely.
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
     * Bound to the main looper because it is created while the activity is built on the main
     * thread. Message 100 shows the remaining seconds from obj and disables the button; message
     * 101 re-enables it and restores get_code.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(msg.what==100){
                AiRegisterActivity.this.codebtn.setText(msg.obj.toString());
                AiRegisterActivity.this.codebtn.setEnabled(false);
            }else if(msg.what==101){
                AiRegisterActivity.this.codebtn.setEnabled(true);
                AiRegisterActivity.this.codebtn.setText(AiRegisterActivity.this.getString(R.string.get_code));
            }

            super.handleMessage(msg);
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ai_register);
        this.client= new OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).readTimeout(10, TimeUnit.SECONDS).build();
        this.field_account = (EditText) findViewById(R.id.field_account);
        this.field_password = (EditText) findViewById(R.id.field_password);
        this.code = (EditText) findViewById(R.id.code);
        this.btn_register_finish = (Button) findViewById(R.id.btn_register_finish);
        this.codebtn = (Button) findViewById(R.id.codebtn);
        changeTitle(getString(R.string.register));
        showBack();
        this.context = this;
        // Length checks come first: an account or password under 8 characters, counted raw with
        // spaces, stops here and regAction is not called.
        this.btn_register_finish.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (AiRegisterActivity.this.field_account.length() < 8) {
                    Tools.showAlert3(AiRegisterActivity.this.context, AiRegisterActivity.this.getString(R.string.username_is_too_short));
                } else if (AiRegisterActivity.this.field_password.length() < 8) {
                    Tools.showAlert3(AiRegisterActivity.this.context, AiRegisterActivity.this.getString(R.string.password_length_must_be_less_than_8));
                } else {
                    AiRegisterActivity.this.regAction();
                }
            }
        });
        this.codebtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AiRegisterActivity.this.codeAction();
            }
        });
    }

    /**
     * Requires only a non-blank account, without the 8-character rule the finish button applies.
     */
    public void codeAction() {
        String account = this.field_account.getText().toString();
        if (account == null || account.trim().equals("")) {
            Tools.showAlert3(this.context, getString(R.string.username_cannot_be_null));
            return;
        }
        // The button locks for the countdown whether or not the request succeeds. A failed request
        // shows network_error.
        waitCode();
        RequestBody requestBodyPost = new FormBody.Builder().add("username", account).build();
        // enqueue returns at once; both callbacks run on OkHttp's threads, not the main thread.
        client.newCall(new Request.Builder().url(NetTools.baseUrl + "/blvcode").post(requestBodyPost).build()).enqueue(new okhttp3.Callback() {
            public void onFailure(Call call, IOException e) {
                Tools.showAlert3(AiRegisterActivity.this._context, AiRegisterActivity.this.getString(R.string.network_error));
            }

            public void onResponse(Call call, Response response) throws IOException {
                // A null result from readBody ends the callback without any alert.
                final String responseText = NetTools.readBody(call, response, this);
                if (responseText == null) {
                    return;
                }
                AiRegisterActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            JSONObject obj = new JSONObject(responseText);
                            int code = obj.getInt("code");
                            // 100000 means the code was sent and nothing is shown. Unknown codes
                            // show data_error, and so does malformed JSON.
                            if (code != 100000) {
                                if (code == 100002) {
                                    Tools.showAlert3(AiRegisterActivity.this._context, AiRegisterActivity.this.getString(R.string.username_does_not_exist));
                                } else if (code == 100009) {
                                    Tools.showAlert3(AiRegisterActivity.this._context, AiRegisterActivity.this.getString(R.string.please_enter_a_mobile_phone_or_mailbox));
                                } else if (code == 100004) {
                                    Tools.showAlert3(AiRegisterActivity.this._context, AiRegisterActivity.this.getString(R.string.password_error));
                                } else {
                                    Tools.showAlert3(AiRegisterActivity.this._context, AiRegisterActivity.this.getString(R.string.data_error));
                                }
                            }
                        } catch (JSONException e) {
                            Tools.showAlert3(AiRegisterActivity.this._context, AiRegisterActivity.this.getString(R.string.data_error));
                        }
                    }
                });
            }
        });
    }

    /**
     * Each call starts its own thread: 61 messages from "60s" to "0s", one second apart, then 101.
     * A tap at t=0 shows 60s, 59s at about t=1, and the button comes back at about t=61. The
     * disabled button keeps a second countdown from starting once the first message is handled.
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
     * Validates account, code, then password, returning at the first blank one, so one alert per
     * tap. The blank test trims, but the untrimmed text is what gets sent.
     */
    public void regAction() {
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
        // Indeterminate and not cancelable; it is dismissed in onFailure and in the UI-thread part
        // of onResponse.
        this.progressDialog = ProgressDialog.show(this, getString(R.string.prompt), getString(R.string.l_loading), true, false);
        // dev_id comes from UserUdid.getudid on the application context and is sent with the three
        // typed fields under the keys username, password and vcode.
        RequestBody requestBodyPost = new FormBody.Builder().add("username", account).add("password", password).add("vcode", codes).add("dev_id", UserUdid.getudid(getApplicationContext())).build();
        client.newCall(new Request.Builder().url(NetTools.baseUrl + "/register").post(requestBodyPost).build()).enqueue(new okhttp3.Callback() {
            public void onFailure(Call call, IOException e) {
                AiRegisterActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        AiRegisterActivity.this.progressDialog.dismiss();
                        Tools.showAlert3(AiRegisterActivity.this._context, AiRegisterActivity.this.getString(R.string.network_error));
                    }
                });
            }

            public void onResponse(Call call, Response response) throws IOException {
                final String responseText = NetTools.readBody(call, response, this);
                if (responseText == null) {
                    return;
                }
                // Logs the raw reply before parsing, which keeps a malformed body visible in the
                // log.
                Log.d("ooooo", responseText);
                AiRegisterActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        AiRegisterActivity.this.progressDialog.dismiss();
                        try {
                            JSONObject obj = new JSONObject(responseText);
                            int code = obj.getInt("code");
                            // On 100000, saveLogin(true) is called before goMain, so the call has
                            // already been made when MainActivity is started.
                            if (code == 100000) {
                                Tools.saveLogin(true, AiRegisterActivity.this._context);
                                AiRegisterActivity.this.goMain();
                            } else if (code == 100002) {
                                Tools.showAlert3(AiRegisterActivity.this._context, AiRegisterActivity.this.getString(R.string.username_does_not_exist));
                            } else if (code == 100009) {
                                Tools.showAlert3(AiRegisterActivity.this._context, AiRegisterActivity.this.getString(R.string.please_enter_a_mobile_phone_or_mailbox));
                            } else if (code == 100004) {
                                Tools.showAlert3(AiRegisterActivity.this._context, AiRegisterActivity.this.getString(R.string.password_error));
                            } else {
                                Tools.showAlert3(AiRegisterActivity.this._context, AiRegisterActivity.this.getString(R.string.data_error));
                            }
                        } catch (JSONException e) {
                            Tools.showAlert3(AiRegisterActivity.this._context, AiRegisterActivity.this.getString(R.string.data_error));
                        }
                    }
                });
            }
        });
    }

    /**
     * Calling finish() after startActivity removes this screen from the back stack, so Back from
     * MainActivity does not come back to sign-up.
     */
    public void goMain() {
        Intent mainIntent = new Intent(this, MainActivity.class);
        startActivity(mainIntent);
        finish();
    }

    /**
     * Takes a comma-separated list. The exact string "1" goes straight to registerAction. An empty
     * string shows the searching alert and returns; split has already run, but its array is used
     * only after this check. Any other value becomes one blue action-sheet item per entry, and the
     * sheet closes on Back or on a touch outside it.
     */
    public void showDevlist(String devList) {
        System.out.println(devList);
        if (devList.equals("1")) {
            registerAction();
            return;
        }
        final String[] devArray = devList.split(",");
        if (devList.length() == 0) {
            Tools.showAlert3(this, "正在搜寻手表...");
            return;
        }
        ActionSheetDialog dialog = new ActionSheetDialog(this);
        dialog.builder();
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        for (String dev : devArray) {
            dialog.addSheetItem(dev, ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                public void onClick(int which) {
                    // Reads devArray[which - 1], so this expects which to start at 1: for "a,b", a
                    // which of 1 selects "a".
                    String selectedDev = devArray[which - 1];
                }
            });
        }
        dialog.show();
    }

    public void perMsg(byte[] data) {
    }

    /**
     * Reads trimmed account and password, whereas regAction sends the untrimmed text.
     */
    public void registerAction() {
        String uname = this.field_account.getText().toString().trim();
        String pwd = this.field_password.getText().toString().trim();
    }

    /**
     * commit() writes synchronously on the calling thread and returns whether the write succeeded.
     */
    public void saveUserMsg() {
        // Writes to the "smartam_user" preferences file in MODE_PRIVATE, under the keys username
        // and password, with the text exactly as typed.
        SharedPreferences sp = getSharedPreferences("smartam_user", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("username", this.field_account.getText().toString());
        editor.putString("password", this.field_password.getText().toString());
        editor.commit();
    }
}

/*
 * Launch screen that opens MainActivity at once when the saved login flag is set, and otherwise
 * shows a username/password form. loginAction checks both fields, shows a progress dialog, and
 * posts them as form fields to NetTools.baseUrl + "/login" through its own OkHttp client. The
 * reply is handled on the UI thread. Code 100000 sets the flag, stores the typed credentials in
 * the smartam_user preferences and opens MainActivity, while other codes and unparsable replies
 * show an alert.
 */
package com.zalderia.health.login;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zalderia.health.BaseActivity;
import com.zalderia.health.MainActivity;
import com.zalderia.health.R;
import com.zalderia.health.tools.NetTools;
import com.zalderia.health.tools.Tools;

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

// The launcher: goes on to MainActivity when logged in, otherwise logs in on the server.
public class LoginActivity extends BaseActivity {
    private EditText account, password;
    Button login_btn;
    TextView register_text, forget_text;
    private ProgressDialog progressDialog;
    OkHttpClient client;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // the flag Tools.saveLogin writes
        if (getSharedPreferences("smartam", MODE_PRIVATE).getBoolean("login", false)) {
            // goMain finishes this activity, and the return means the layout, client and fields
            // are never set up for it.
            goMain();
            return;
        }
        // This is BaseActivity's setContentView, which creates the navigation bar that changeTitle
        // below needs.
        setContentView(R.layout.activity_login);
        // If connecting or reading takes longer than 10 seconds, the call ends in onFailure.
        client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build();
        account = (EditText) findViewById(R.id.account);
        password = (EditText) findViewById(R.id.password);
        login_btn = (Button) findViewById(R.id.login_btn);
        register_text = (TextView) findViewById(R.id.register_text);
        forget_text = (TextView) findViewById(R.id.forget_text);
        changeTitle(getString(R.string.l1_login));

        login_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginAction();
            }
        });
        register_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, RegisterActivity.class));
            }
        });
        forget_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, ForwodActivity.class));
            }
        });
    }

    //登录
    public void loginAction() {
        final String username = account.getText().toString();
        // The trim check rejects empty or whitespace-only input such as "   ". The values are
        // still sent as typed, untrimmed.
        if (username == null || username.trim().equals("")) {
            Tools.showAlert3(_context, getString(R.string.username_cannot_be_null));
            return;
        }
        final String pwd = password.getText().toString();
        if (pwd == null || pwd.trim().equals("")) {
            Tools.showAlert3(_context, getString(R.string.password_cannot_be_null));
            return;
        }
        // The dialog is indeterminate and not cancelable, so it blocks further taps until a
        // callback dismisses it.
        progressDialog = ProgressDialog.show(this, getString(R.string.prompt), getString(R.string.l_loading), true, false);
        RequestBody requestBodyPost = new FormBody.Builder()
                .add("username", username)
                .add("password", pwd)
                .build();

        Request requestPost = new Request.Builder()
                .url(NetTools.baseUrl + "/login")
                .post(requestBodyPost)
                .build();
        // enqueue runs the request off the UI thread, and both callbacks arrive there too, hence
        // each runOnUiThread.
        client.newCall(requestPost).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        Tools.showAlert3(_context, getString(R.string.network_error));
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // When readBody gives null, this callback returns without touching the UI.
                final String string = NetTools.readBody(call, response, this);
                if (string == null) {
                    return;
                }
                Log.d("login", string);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        try {
                            JSONObject logjsonobect = new JSONObject(string);

                            // getInt throws when "code" is missing or not a number, which lands in
                            // the catch and shows data_error.
                            int code = logjsonobect.getInt("code");
                            if (code == 100000) {
                                // The flag is saved before leaving, so the next launch skips the
                                // form.
                                Tools.saveLogin(true, _context);
                                saveUserMsg();
                                goMain();
                            } else if (code == 100002) {
                                Tools.showAlert3(_context, getString(R.string.username_does_not_exist));
                            } else if (code == 100009) {
                                Tools.showAlert3(_context, getString(R.string.please_enter_a_mobile_phone_or_mailbox));
                            } else if (code == 100004) {
                                Tools.showAlert3(_context, getString(R.string.password_error));
                            } else {
                                Tools.showAlert3(_context, getString(R.string.data_error));
                            }
                        } catch (JSONException e) {
                            Tools.showAlert3(_context, getString(R.string.data_error));
                        }
                    }
                });
            }
        });
    }

    /**
     * Finishing here keeps the back key in MainActivity from returning to this screen.
     */
    public void goMain() {
        Intent mainIntent = new Intent(LoginActivity.this, MainActivity.class);
        startActivity(mainIntent);
        finish();
    }

    public void saveUserMsg() {
        SharedPreferences sp = getSharedPreferences("smartam_user", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // The fields are read again when the reply arrives, so what is stored is whatever they
        // hold then. commit writes synchronously.
        editor.putString("username", account.getText().toString());
        editor.putString("password", password.getText().toString());
        editor.commit();
    }
}

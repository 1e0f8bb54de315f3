/*
 * Shows and edits the logged-in member's profile. onCreate reads a login flag and username from
 * shared preferences, then either sends the user to LoginActivity or wires the buttons and starts
 * loading. Loading and saving each run an HTTP call on a background thread through
 * getHttpDataFormWeb, which turns exceptions into ERROR_ marker strings. The response text is
 * posted to MyHandler with what 1 (load) or 2 (save). On the main thread, the handler routes it to
 * resultData or resultUpdateData, and both first pass it through isConnection, which shows an
 * error toast and stops on error markers. Both request URLs use the username filled in by isLogin,
 * so isLogin has to run before getData or submitInfo.
 */
package com.selterio.info.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.selterio.info.R;
import com.selterio.info.util.MyHttpClient;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;

public class MemberInfoActivity extends Activity {

    private EditText truename;

    private EditText anonname;

    private EditText email;

    private EditText mobile;

    private RadioGroup sex;

    private RadioButton male, female;

    private Button edit_btn;

    private ProgressBar refresh;

    /**
     * Login flag copied from preferences by isLogin; it is also that method's return value.
     */
    private boolean status;

    /**
     * Account name from preferences, or an empty string if none was saved; it is URL-encoded into
     * the load and save URLs.
     */
    private String username;

    /**
     * Created while the activity is constructed, so the no-argument Handler binds to the main
     * thread's Looper; background threads send results here so that views are only touched on the
     * UI thread.
     */
    private MyHandler handler = new MyHandler(this);

    private InputMethodManager imm;

    /**
     * Created in submitInfo, cancelled by resultUpdateData, and dismissed in onDestroy if it is
     * still showing.
     */
    private ProgressDialog pd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_info);
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // When not logged in, the activity opens the login screen and finishes, skipping view
        // setup, so every view field stays null.
        if (!isLogin()) {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
            this.finish();
        } else {
            returnBackButton();
            // initView must come before getData and initUpdateInfo, because both use the views it
            // looks up.
            initView();
            getData();
            initUpdateInfo();
        }
    }

    /**
     * 初始化
     */
    public void initView() {
        edit_btn = (Button) findViewById(R.id.member_edit);
        truename = (EditText) findViewById(R.id.member_info_truename_edit);
        anonname = (EditText) findViewById(R.id.member_info_anonname_edit);
        email = (EditText) findViewById(R.id.member_info_email_edit);
        sex = (RadioGroup) findViewById(R.id.member_info_sex_group);
        male = (RadioButton) findViewById(R.id.member_info_sex_male);
        female = (RadioButton) findViewById(R.id.member_info_sex_female);
        mobile = (EditText) findViewById(R.id.member_info_mobile_edit);
        refresh = (ProgressBar) findViewById(R.id.member_info_refresh);
    }

    /**
     * 获取加载数据
     */
    public void getData() {
        // When no interface is connected, only a toast appears and no request is made.
        if (isConnectingToInternet()) {
            refresh.setVisibility(View.VISIBLE);
            new Thread() {
                @Override
                public void run() {
                    // Passing null params makes getHttpDataFormWeb use GET; error markers come
                    // back as text instead of exceptions.
                    String httpstr = getHttpDataFormWeb("http://www.info-demo.example/android/index!memberinfo.html2?key=YOUR_API_KEY&u=" + Uri.encode(username), null);
                    // what = 1 routes the text to resultData; the Bundle carries it across
                    // threads.
                    Message message = new Message();
                    message.what = 1;
                    Bundle bd = new Bundle();
                    bd.putString("httpstr", httpstr);
                    message.setData(bd);
                    handler.sendMessage(message);
                }
            }.start();
        } else {
            showMakeText("无法连接，请检查网络是否可用!");
        }
    }

    /**
     * 绑定修改按钮
     */
    public void initUpdateInfo() {
        edit_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateInfo();
            }
        });
    }

    /**
     * 提交到服务器
     */
    public void updateInfo() {

        String truenameStr = truename.getText().toString().trim();
        String anonnameStr = anonname.getText().toString().trim();
        String emailStr = email.getText().toString().trim();
        String mobileStr = mobile.getText().toString().trim();
        // Any checked id other than male, including -1 when nothing is checked, sends "0".
        String sexStr = (sex.getCheckedRadioButtonId() == R.id.member_info_sex_male) ? "1" : "0";

        // At least one of real name or nickname is required. For example, an empty real name with
        // nickname "n" still submits all five fields, blanks included.
        if (!truenameStr.equals("") || !anonnameStr.equals("")) {
            List<NameValuePair> name = new ArrayList<NameValuePair>();
            name.add(new BasicNameValuePair("truename", truenameStr));
            name.add(new BasicNameValuePair("anonname", anonnameStr));
            name.add(new BasicNameValuePair("email", emailStr));
            name.add(new BasicNameValuePair("mobile", mobileStr));
            name.add(new BasicNameValuePair("sex", sexStr));
            submitInfo(name);
        } else {
            showMakeText("请输入姓名或者昵称!");
        }
    }


    /**
     * 提交到服务器
     *
     * @param params
     */
    public void submitInfo(final List<NameValuePair> params) {
        // Blocks repeat submits while this request runs; resultUpdateData enables the button
        // again.
        edit_btn.setEnabled(false);

        pd = new ProgressDialog(this);
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd.setTitle("提示");
        pd.setIndeterminate(false);
        // Cancelling only closes the dialog; the background request keeps running, and its result
        // still reaches the handler.
        pd.setCancelable(true);
        pd.setMessage("提交中，请等待...");

        pd.setButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        pd.show();

        new Thread() {
            @Override
            public void run() {
                // Non-null params make getHttpDataFormWeb send a POST with these form fields.
                String httpstr = getHttpDataFormWeb("http://www.info-demo.example/android/index!updatememberinfo.html2?key=YOUR_API_KEY&u=" + Uri.encode(username), params);
                Message message = new Message();
                message.what = 2;
                Bundle bd = new Bundle();
                bd.putString("httpstr", httpstr);
                message.setData(bd);
                handler.sendMessage(message);
            }
        }.start();
    }

    /**
     * 返回数据
     *
     * @param httpstr
     */
    public void resultData(String httpstr) {
        // The load reply is fields joined by "||", with the status first. For example,
        // "OK||t||n||e||1||m" fills all five views and checks male. "OK||t" fills only the real
        // name, blanks the others, and checks female. An empty reply splits to [""], so it counts
        // as a load failure.
        if (isConnection(httpstr)) {
            // The pipes are escaped because split takes a regex, where | means alternation.
            String[] info = httpstr.split("\\|\\|");
            String status = (info.length > 0) ? info[0] : "";
            if (status.equals("OK")) {
                String truename = ((info.length > 1) ? info[1] : "").trim();
                String anonname = ((info.length > 2) ? info[2] : "").trim();
                String email = ((info.length > 3) ? info[3] : "").trim();
                String sex = ((info.length > 4) ? info[4] : "").trim();
                String mobile = ((info.length > 5) ? info[5] : "").trim();
                setBaseInfo(truename, anonname, email, sex, mobile);
            } else {
                showMakeText("信息加载失败，请重新登录!");
            }
        }
        // Runs after error, failure and success alike, so the spinner never stays visible after a
        // reply.
        refresh.setVisibility(View.GONE);
    }

    /**
     * 返回更新数据
     *
     * @param httpstr
     */
    public void resultUpdateData(String httpstr) {
        if (isConnection(httpstr)) {
            // Success needs the reply to be exactly "OK"; any other non-error text counts as a
            // failed update.
            if (httpstr.equals("OK"))
                showMakeText("修改成功");
            else
                showMakeText("很抱歉，修改失败了");
        }

        edit_btn.setEnabled(true);
        // Closes the dialog even if the user already cancelled it.
        pd.cancel();
    }

    /**
     * 加载数据
     *
     * @param truenameStr
     * @param anonnameStr
     * @param emailStr
     * @param sexStr
     * @param mobileStr
     */
    public void setBaseInfo(String truenameStr, String anonnameStr, String emailStr, String sexStr, String mobileStr) {
        truename.setText(truenameStr);
        anonname.setText(anonnameStr);
        email.setText(emailStr);
        mobile.setText(mobileStr);
        // Only "1" checks male; any other value, including empty, checks female, which matches the
        // "1"/"0" values updateInfo sends.
        if (sexStr.equals("1")) {
            male.setChecked(true);
        } else {
            female.setChecked(true);
        }
    }

    /**
     * 离开页面时关闭进度框
     */
    @Override
    protected void onDestroy() {
        // A save may still be in progress when the activity is destroyed; dismissing the dialog
        // first stops its window from outliving the activity.
        if (pd != null && pd.isShowing()) {
            pd.dismiss();
        }
        super.onDestroy();
    }

    /**
     * 返回
     */
    public void returnBackButton() {
        Button returnbtn = (Button) findViewById(R.id.title_style_01_img1);
        returnbtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });

    }

    /**
     * 判断是否登录
     */
    public boolean isLogin() {
        SharedPreferences sp = getSharedPreferences("USER_LOGIN_STATUS", Context.MODE_PRIVATE);
        // When nothing was saved, the defaults are false and an empty string.
        this.status = sp.getBoolean("LOGIN_STATUS", false);
        this.username = sp.getString("USER_NAME", "");
        return this.status;
    }

    /**
     * 提示信息
     */
    public void showMakeText(String strText) {
        // Uses the application context with LENGTH_LONG.
        Toast.makeText(getApplicationContext(), strText, Toast.LENGTH_LONG).show();
    }

    /**
     * 判断返回内容
     *
     * @param httpstr
     */
    public boolean isConnection(String httpstr) {
        // Returns true only for non-null text with no error marker. Null returns false without a
        // toast. Any text containing "ERROR_CODE_" is shown in full, and the other markers must
        // match exactly. An empty string passes and is left to the caller to handle.
        boolean st = false;
        String error_code_title = "ERROR_CODE_";
        if (httpstr != null) {
            if (httpstr.indexOf(error_code_title) != -1) {
                showMakeText("连接发生错误，" + httpstr);
            } else if (httpstr.equals("ERROR_CONN_TIMEOUT")) {
                showMakeText("连接超时!");
            } else if (httpstr.equals("ERROR_ENCODING")) {
                showMakeText("不支持编码，发生异常!");
            } else if (httpstr.equals("ERROR_IO")) {
                showMakeText("无法连接服务器!");
            } else if (httpstr.equals("ERROR_PROTOCOL")) {
                showMakeText("连接发生协议错误!");
            } else {
                st = true;
            }
        }
        return st;
    }

    /**
     * 判断网络是否可用
     */
    public boolean isConnectingToInternet() {
        ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivity != null) {
            // The device counts as online if any single interface reports CONNECTED.
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info != null) {
                for (int i = 0; i < info.length; i++) {
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 获取数据
     *
     * @param url
     * @param params
     * @return
     */
    public String getHttpDataFormWeb(String url, List<NameValuePair> params) {
        // Stays empty only if the client returns empty content; that value then passes
        // isConnection.
        String resultDataStr = "";
        try {
            if (params == null) {
                resultDataStr = MyHttpClient.getContentByHttpGet(url);
            } else {
                resultDataStr = MyHttpClient.getContentByHttpPost(url, params);
            }
        } catch (ClientProtocolException e) {
            resultDataStr = "ERROR_PROTOCOL";
        } catch (UnsupportedEncodingException e) {
            resultDataStr = "ERROR_ENCODING";
        } catch (IOException e) {
            resultDataStr = "ERROR_IO";
        }
        return resultDataStr;
    }

    /**
     * 隐藏软件盘
     *
     * @param event
     * @return
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Activity.onTouchEvent only sees touches no view consumed, so a touch-down on empty space
        // hides the keyboard opened by the focused field.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (this.getCurrentFocus() != null) {
                if (this.getCurrentFocus().getWindowToken() != null) {
                    imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * Handler
     */
    private static class MyHandler extends Handler {

        /**
         * The weak reference lets a finished activity be collected while a request is still
         * pending.
         */
        WeakReference<MemberInfoActivity> mActivity;

        MyHandler(MemberInfoActivity activity) {
            mActivity = new WeakReference<MemberInfoActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MemberInfoActivity theActivity = mActivity.get();
            if (theActivity == null) {
                // If the activity has been collected, the late response is dropped without further
                // action.
                return;
            }

            // Any what value other than 1 or 2 is ignored.
            switch (msg.what) {
                case 1:
                    String httpstr = msg.getData().getString("httpstr");
                    theActivity.resultData(httpstr);
                    break;
                case 2:
                    String httpstr1 = msg.getData().getString("httpstr");
                    theActivity.resultUpdateData(httpstr1);
                    break;
            }
        }

    }
}

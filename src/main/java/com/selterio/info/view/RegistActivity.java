/*
 * Registration form that checks its fields on the UI thread, posts them as form pairs from a
 * worker thread, and handles the server's short reply back on the UI thread through MyHandler.
 * Control passes from the click listener to registInfo, then to submitInfo, which disables the
 * button and shows a progress dialog before starting the thread. The thread calls
 * getHttpDataFormWeb and sends message what=1, and resultUpdateData re-enables the button and
 * closes the dialog. getHttpDataFormWeb maps caught exceptions to ERROR_* strings, and
 * isConnection separates those from real replies.
 */
package com.selterio.info.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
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

public class RegistActivity extends Activity {
	private Button submit_btn;
	private EditText username_edit, password_edit, 
						anonname_edit, repassword_edit;
	private RadioGroup sex;
	private InputMethodManager imm;
	private MyHandler handler;
	private ProgressDialog pd;

	/**
	 * The handler is built when the activity is constructed on the main thread, so it is bound to
	 * the main looper and handleMessage runs on the UI thread.
	 */
	public RegistActivity() {
		handler = new MyHandler(this);
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_regist);
		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		this.returnBackButton();
        this.initView();
	}
	
	public void initView() {
		submit_btn = (Button) findViewById(R.id.regist_submit);
		username_edit = (EditText) findViewById(R.id.regist_username_edit);
		password_edit = (EditText) findViewById(R.id.regist_password_edit);
		repassword_edit = (EditText) findViewById(R.id.regist_repassword_edit);
		anonname_edit = (EditText) findViewById(R.id.regist_anonname_edit);
		sex = (RadioGroup) findViewById(R.id.regist_sex_group);
        submit_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				String username = username_edit.getText().toString().trim();
				String password = password_edit.getText().toString().trim();
				String repassword = repassword_edit.getText().toString().trim();
				// Any empty field, after trimming, makes the click do nothing, with no message.
				if (username.equals("") || password.equals("")
						|| repassword.equals(""))
					return;
				if (password.equals(repassword)) {
					registInfo();
				} else {
					// On a mismatch both password fields are cleared, so the user re-enters the
					// pair.
					password_edit.setText("");
					repassword_edit.setText("");
					showMakeText("两次密码不一致");
				}

			}
		});
		
	}

	public void registInfo() {
		String sexStr;
		String usernameStr = username_edit.getText().toString().trim();
		String passwordStr = password_edit.getText().toString().trim();
		String anonnameStr = anonname_edit.getText().toString().trim();
		// "1" only when the male button is checked; any other choice, including none, sends "0".
		if (sex.getCheckedRadioButtonId() == R.id.regist_sex_male) {
			sexStr = "1";
		} else {
			sexStr = "0";
		}
		// Repeats the click handler's empty check because registInfo is public and can be reached
		// without it.
		if (usernameStr.equals("") || passwordStr.equals(""))
			return;
		
		List<NameValuePair> name = new ArrayList<NameValuePair>();
		name.add(new BasicNameValuePair("username", usernameStr));
		name.add(new BasicNameValuePair("password", passwordStr));
		name.add(new BasicNameValuePair("anonname", anonnameStr));
		name.add(new BasicNameValuePair("sex", sexStr));
		submitInfo(name);
	}
	
	public void submitInfo(final List<NameValuePair> params) {
		submit_btn.setEnabled(false);
		pd = new ProgressDialog(this);
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.setTitle("提示");
		pd.setIndeterminate(false);
		// Cancelling only closes the dialog: the worker keeps running, the button stays disabled,
		// and the reply is still handled later.
		pd.setCancelable(true);
		pd.setMessage("注册中，请等待...");
		pd.setButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		pd.show();

		new Thread() {
			@Override
			public void run() {
				String httpstr = getHttpDataFormWeb(
						"http://www.portal.example/android/index!regist.html2?key=YOUR_API_KEY",
						params);
				// what=1 is the only case MyHandler acts on; the reply travels in the bundle under
				// "httpstr".
				Message message = new Message();
				message.what = 1;
				Bundle bd = new Bundle();
				bd.putString("httpstr", httpstr);
				message.setData(bd);
				handler.sendMessage(message);
			}
		}.start();
	}
	
	/**
	 * OK finishes the activity, NP and HI clear the username, and any other real reply shows a
	 * generic failure. For error codes or null, isConnection has already shown a toast, or shown
	 * nothing for null. Every path re-enables the button and cancels the dialog.
	 */
	public void resultUpdateData(String httpstr) {
		if (isConnection(httpstr)) {
			if (httpstr.equals("OK")) {
				showMakeText("注册成功");
				finish();
			} else if (httpstr.equals("NP")) {
				username_edit.setText("");
				showMakeText("请输入正确的手机号码");
			} else if (httpstr.equals("HI")) {
				username_edit.setText("");
				showMakeText("该用户被注册了，请更换重试");
			} else {
				showMakeText("很抱歉，注册失败了");
			}
		}

		submit_btn.setEnabled(true);
		pd.cancel();
	}
	
	@Override
	protected void onDestroy() {
		// Closes a dialog still showing when the activity goes away, so its window does not
		// outlive the activity.
		if (pd != null && pd.isShowing())
			pd.dismiss();
		super.onDestroy();
	}
	
	public void setUsername() {
		// getPreferences reads this activity's own preference file; an empty string is used when
		// "login_username" is absent.
		SharedPreferences login_username = getPreferences(MODE_APPEND);
		username_edit.setText(login_username.getString("login_username", ""));
	}
	
	public void returnBackButton() {
        Button returnbtn = (Button) findViewById(R.id.title_style_01_img1);
        returnbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	onBackPressed();
            }
        });
    }
	
	public void showMakeText(String strText) {
		Toast.makeText(getApplicationContext(), strText, Toast.LENGTH_LONG)
				.show();
	}
	
	public boolean isConnection(String httpstr) {
		boolean isConnection = false;
		if (httpstr != null) {
			// This check comes first and matches the text anywhere in the reply, so any reply
			// containing ERROR_CODE_ is shown with the code appended and treated as a failure.
			if (httpstr.indexOf("ERROR_CODE_") != -1) {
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
				isConnection = true;
			}
		}
		return isConnection;
	}
	
	/**
	 * Static and holding only a weak reference, so a pending message does not keep a finished
	 * activity alive; once it is collected, the message is dropped.
	 */
	private static class MyHandler extends Handler {
		WeakReference<RegistActivity> mActivity;

		MyHandler(RegistActivity activity) {
			mActivity = new WeakReference<RegistActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			RegistActivity theActivity = mActivity.get();
			if (theActivity == null)
				return;
			switch (msg.what) {
			case 1:
				String httpstr = msg.getData().getString("httpstr");
				theActivity.resultUpdateData(httpstr);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Returns true if any network reports CONNECTED; returns false when the service or its list is
	 * null.
	 */
	public boolean isConnectingToInternet() {
		ConnectivityManager connectivity = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		Boolean canuse = false;
		if (connectivity != null) {
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						canuse = true;
						break;
					}
				}
			}
		}
		return canuse;
	}

	public String getHttpDataFormWeb(String url, List<NameValuePair> params) {
		// A null params list selects GET, otherwise POST; submitInfo always passes a list, so
		// registration uses POST.
		String httpstr = "ERROR_CONN_TIMEOUT";
		try {
			if (null == params)
				httpstr = MyHttpClient.getContentByHttpGet(url);
			else
				httpstr = MyHttpClient.getContentByHttpPost(url, params);

		} catch (ClientProtocolException e) {
			// ClientProtocolException and UnsupportedEncodingException are subclasses of
			// IOException, so they must be caught before it to keep their distinct codes.
			httpstr = "ERROR_PROTOCOL";
		} catch (UnsupportedEncodingException e) {
			httpstr = "ERROR_ENCODING";
		} catch (IOException e) {
			httpstr = "ERROR_IO";
		}
		return httpstr;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Hides the keyboard of the focused field on each ACTION_DOWN that reaches the activity,
		// such as a tap outside the inputs.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (getCurrentFocus() != null
					&& getCurrentFocus().getWindowToken() != null) {
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);

			}
		}
		return super.onTouchEvent(event);
	}
}

/*
 * Shows a login form, checks that some network is connected, then posts the trimmed username and
 * password on a background thread and passes the reply string back to the UI thread in a handler
 * message with what = 1. A reply whose first "||" segment is OK is split into account name and
 * display name. On success the login state is stored in the shared USER_LOGIN_STATUS preferences,
 * the typed username is saved in this activity's own preferences to prefill the field next time,
 * and the screen closes. Error tokens and other replies become toasts, and every reply re-enables
 * the submit button and closes the progress dialog.
 */
package com.selterio.info.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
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
import android.widget.TextView;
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

public class LoginActivity extends Activity {
	private EditText username_edit;
	private EditText password_edit;
	private Button submit;
	private TextView reg_text;
	private ProgressDialog dialog;
	/**
	 * Created during field initialization on the thread that builds the activity, so messages sent
	 * from the worker thread run handleMessage on that thread, where views may be touched.
	 */
	private MyHandler handler = new MyHandler(this);
	private InputMethodManager imm;
	
	/**
	 * Static, with only a weak reference to the activity, so queued messages do not keep a
	 * destroyed screen alive; if the activity has been collected, the message is dropped.
	 */
	private static class MyHandler extends Handler {
		WeakReference<LoginActivity> mActivity;
		 
		MyHandler(LoginActivity activity) {
			mActivity = new WeakReference<LoginActivity>(activity);
		}
		 
		@Override
		public void handleMessage(Message msg) {
			LoginActivity theActivity = mActivity.get();
			if (theActivity == null) {
				return;
			}
			// Only what = 1 is handled; executeSubmitInfo sends it with the reply under the key
			// "httpstr".
			switch (msg.what) {
				case 1:
					String httpstr = msg.getData().getString("httpstr");
					theActivity.resultData(httpstr);
					break;
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		returnBackButton();
		initView();
	}

	/**
	 * 初始化表单元素
	 */
	public void initView() {
		username_edit = (EditText)findViewById(R.id.login_username_edit);
		// Must follow the lookup of username_edit, because setUsername writes into that field.
		setUsername();
		password_edit = (EditText)findViewById(R.id.login_password_edit);
		submit = (Button)findViewById(R.id.login_submit);
		reg_text = (TextView)findViewById(R.id.login_reg_text);
		initListener();
	}
	
	/**
	 * 初始化事件监听
	 */
	public void initListener() {
		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {  
				clickSubmit();
			}
		});
		
		reg_text.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(LoginActivity.this, RegistActivity.class);
				startActivity(intent);
			}
		});
	}
	
	/**
	 * Nothing happens if either field is empty after trimming, e.g. a password of "   ". The
	 * button is disabled before the thread starts, so a second tap cannot start another request
	 * until resultData enables it again.
	 */
	public void clickSubmit() {
		if (isConnectingToInternet()) {
			String username = username_edit.getText().toString().trim();
			String password = password_edit.getText().toString().trim();
			if (!username.equals("") && !password.equals("")) {
				// 设置按钮不可用
				submit.setEnabled(false);
				// 进度条状态提示框
				dialog = ProgressDialog.show(this, "请等待", "正在为您登录...");
				// 执行后台异步线程( HTTP连接，因不能在mainActivity调用)
				new Thread(){
					public void run() {
						executeSubmitInfo(username, password);
					}
				}.start();
			}
		} else {
			showMakeText("无法连接，请检查网络是否可用!");
		}
	}

	/**
	 * 登录表单提交，Post请求
	 */
	private void executeSubmitInfo(String username, String password) {
		List<NameValuePair> param = new ArrayList<NameValuePair>();
		param.add(new BasicNameValuePair("username", username));
		param.add(new BasicNameValuePair("password", password));
		// getHttpDataFormWeb turns checked I/O failures into error tokens instead of throwing, so
		// the message below is still sent after a failed request.
		String httpstr = getHttpDataFormWeb("http://api.example/android/index!login.html2?key=YOUR_SYSTEM_KEY", param);
		// 发送消息
		Message message = new Message();
		message.what = 1;
		Bundle bd = new Bundle();
		bd.putString("httpstr", httpstr);
		message.setData(bd);
		// 向handler发送消息,更新UI
		handler.sendMessage(message);
	}
	
	/**
	 * 处理登录请求返回的字符串
	 */
	public void resultData(String httpstr) {
		// False for a null reply or an error token; isConnection has already shown the toast in
		// that case, and control falls through to restore the button and dialog.
		if (this.isConnection(httpstr)) {
			// 解析返回字符串
			String[] info = httpstr.split("\\|\\|");
			String resflag = info.length > 0 ? info[0] : "";
			if (resflag.equals("OK")) {
				String username = info.length > 1 ? info[1] : "";
				String anonname = info.length > 2 ? info[2] : "";
				username = username.trim();
				anonname = anonname.trim();
				// 保存登录状态和用户名
				rememberLoginStatus(true, username, anonname);
				// 保存用户名
				rememberUserName();
				showMakeText("登录成功");
				finish();
			} else {
				// Any first segment other than OK is reported as a wrong password.
				showMakeText("密码错误");
			}
		}
		// 登录按钮状态恢复
		submit.setEnabled(true);
		// 关闭进度条窗口
		dialog.dismiss();
	}
	
	/**
	 * 离开页面时关闭进度条窗口
	 */
	@Override
	protected void onDestroy() {
		// Closes a dialog still open when the screen is left during a request, so its window is
		// not left attached to a destroyed activity.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		super.onDestroy();
	}
	
	/**
	 * 获取登录默认用户名
	 */
	public void setUsername() {
		// Reads the "login_username" key that rememberUserName writes to this activity's own
		// preference file; it is empty the first time.
		SharedPreferences login_username = this.getPreferences(MODE_APPEND);
		username_edit.setText(login_username.getString("login_username", ""));
	}
	
	/**
	 * 状态导航条，返回链接
	 */
	public void returnBackButton() {
		Button returnbtn = (Button)findViewById(R.id.title_style_01_img1);
		returnbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {  
				onBackPressed();
			}
		});
	}
	
	/**
	 * 封装Toast.makeText方法
	 */
	public void showMakeText(String strText) {
		Toast.makeText(getApplicationContext(), strText, Toast.LENGTH_LONG).show();
	} 
	
	/**
	 * 判断网络连接错误,并提示错误信息
	 */
	public boolean isConnection(String httpstr) {
		boolean iscon = false;
		if (httpstr != null) {
			// The "ERROR_CODE_" check matches that text anywhere in the reply and runs first. The
			// other tokens must match the whole reply exactly.
			if (httpstr.indexOf("ERROR_CODE_") != -1) {
				showMakeText("连接发生错误，" + httpstr);
			} else if(httpstr.equals("ERROR_CONN_TIMEOUT")) {
				showMakeText("连接超时!");
			} else if(httpstr.equals("ERROR_ENCODING")) {
				showMakeText("不支持编码，发生异常!");
			} else if(httpstr.equals("ERROR_IO")) {
				showMakeText("无法连接服务器!");
			} else if(httpstr.equals("ERROR_PROTOCOL")) {
				showMakeText("连接发生协议错误!");
			} else {
				iscon = true;
			}
		}
		return iscon;
	}
	
	/**
	 * 判断网络连接是否可用
	 */
	public boolean isConnectingToInternet() {
		ConnectivityManager connectivity = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null) {
			// True as soon as any network reports CONNECTED; a missing manager or network list
			// counts as offline.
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
	 * 访问url地址返回String数据(Post)
	 */
	public String getHttpDataFormWeb(String url, List<NameValuePair> param) {
		String html = "ERROR_CONN_TIMEOUT";
		// ClientProtocolException and UnsupportedEncodingException are subclasses of IOException,
		// so Java requires them to be caught before it.
		try {
			html = MyHttpClient.getContentByHttpPost(url, param);
		} catch (ClientProtocolException e) {
			html = "ERROR_PROTOCOL";
		} catch (UnsupportedEncodingException e) {
			html = "ERROR_ENCODING";
		} catch (IOException e) {
			html = "ERROR_IO";
		}
		return html;
	}
	
	/**
	 * 隐藏键盘
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {  
		// Runs only for touches that no view consumed. On a press, it hides the soft keyboard if
		// some focused view still has a window.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {  
			if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {  
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);  
			}
		}  
		return super.onTouchEvent(event);  
	}
	
	/**
	 * 保存输入用户名
	 */
	public void rememberUserName() {  
		String username = username_edit.getText().toString();
		SharedPreferences uiState = this.getPreferences(MODE_PRIVATE);
	    SharedPreferences.Editor editor = uiState.edit();
	    editor.putString("login_username", username);
	    editor.commit();
	}
	
	/**
	 * 保存会员登录状态
	 */
	public void rememberLoginStatus(boolean status, String username, String anonname) {
		// This shared file is read by MemberActivity.isLogin and cleared by its exitLogin.
		// LOGIN_STATUS is written as true, and USER_NAME later becomes part of the member request.
		SharedPreferences sp = getSharedPreferences("USER_LOGIN_STATUS", MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("LOGIN_STATUS", true);
		editor.putString("USER_NAME", username);
		editor.putString("ANON_NAME", anonname);
		editor.commit();
	}
}

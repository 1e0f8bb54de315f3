/*
 * Hosts a chat page in a WebView and mirrors it in native widgets. The page calls back through the
 * "yodjs" JavaScript bridge to set the title, append HTML to the transcript, clear the input,
 * toggle the spinner and show toasts, while the send button pushes text into the page by loading a
 * javascript: address that calls yodjs_sub. onCreate builds the start address from a fixed prefix
 * plus the "from_url" extra, and initView must run before initWebView because the clients and the
 * bridge use the view fields it fills. Bridge methods are called on a WebView background thread,
 * so each one posts its UI work to mHandler.
 */
package com.selterio.info.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.selterio.info.R;

public class OnLineServerActivity extends Activity {
	private WebView wv;
	private TextView titleView, content;
	private EditText edit;
	private Button submit;
	private ProgressBar refresh;
	private InputMethodManager imm;
	/**
	 * Created during construction on the main thread, so runnables posted here run on the UI
	 * thread, where the widgets may be touched.
	 */
	private Handler mHandler = new Handler();

	@SuppressLint("SetJavaScriptEnabled")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_online_server);
		imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);	
		returnBackButton();

		Intent intent = getIntent();
		// The prefix ends in "url=", so whatever from_url holds becomes that parameter's value
		// verbatim.
		String defalut_url = "http://yd.portal.example:8888/?c=client&m=start&st=simple&url=";
		// URL-encoded address passed to the chat server as the "url" parameter
		String from_url = "http%3A%2F%2Fwww.portal.example%3Ff_t_c%3Dandroid";
		if (intent != null) {
			String tmp_url = intent.getStringExtra("from_url");
			// The extra replaces the default as-is and is not encoded here, so a caller must pass
			// it already URL-encoded.
			if (tmp_url != null)
				from_url = tmp_url;
		}
		initView();
		initWebView(defalut_url + from_url);

	}

	public void initView() {
		titleView = (TextView) findViewById(R.id.title_style_01_text);
		content = (TextView) findViewById(R.id.online_server_content);
		content.setMovementMethod(LinkMovementMethod.getInstance());
		edit = (EditText) findViewById(R.id.online_server_edit);
		submit = (Button) findViewById(R.id.online_server_submit);
		// Stays disabled until a finished load finds the chat marker in the title (see
		// onProgressChanged).
		submit.setEnabled(false);
		refresh = (ProgressBar) findViewById(R.id.online_server_refresh);
		refresh.setVisibility(View.VISIBLE);
		wv = (WebView) findViewById(R.id.online_server_wv);
		wv.setInitialScale(100);

		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				String sendText = edit.getText().toString().trim();
				if (!sendText.equals("")) {
					// Escape the text so it stays inside the JS string literal,
					// and its % signs survive the decoding of the javascript: address
					String escaped = sendText.replace("\\", "\\\\")
							.replace("'", "\\'").replace("\n", "\\n")
							.replace("\r", "\\r").replace("%", "%25");
					wv.loadUrl(String.format("javascript:yodjs_sub('%s')",
							escaped));
				}
			}
		});
	}

	public void initWebView(String url) {
		//只有聊天页所在的主机留在WebView中(可调用yodjs)，其他网址交给浏览器打开
		final String chatHost = Uri.parse(url).getHost();
		wv.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// Runs on every load that reaches 100 percent: if the title set through
				// androidReturnTitle contains the marker, sending is enabled; otherwise the
				// WebView is shown when a network is up, or a toast is shown when none is.
				if (newProgress == 100) {
					refresh.setVisibility(View.GONE);

					if (titleView.getText().toString().indexOf("正在和") != -1) {
						submit.setEnabled(true);
					} else {
						if (isConnectingToInternet()) {
							wv.setVisibility(View.VISIBLE);
						} else {
							showMakeText("无法连接，请检查网络是否可用!");
						}
					}
				}
			}
		});
		wv.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Links on the chat host load in this WebView and keep the bridge; any other host
				// opens with ACTION_VIEW in another app. Returning true tells the WebView that
				// both cases are handled here.
				if (chatHost.equals(Uri.parse(url).getHost())) {
					view.loadUrl(url);
				} else {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				}
				return true;
			}
		});
		this.initWebViewJavaScript();
		wv.loadUrl(url);
	}

	@SuppressLint("SetJavaScriptEnabled")
	public void initWebViewJavaScript() {
		wv.getSettings().setJavaScriptEnabled(true);
		// Exposed to the page as window.yodjs; only the @JavascriptInterface methods below are
		// callable from it.
		wv.addJavascriptInterface(new Object() {
			@JavascriptInterface
			public void androidReturnTitle(final String title) {
				mHandler.post(new Runnable() {
					public void run() {
						titleView.setText(title);
					}
				});
			}

			@JavascriptInterface
			public void androidReturnDefualtInfo(final String message) {
				mHandler.post(new Runnable() {
					public void run() {
						// Appends rather than replaces, so the transcript grows; links in the HTML
						// are clickable because initView set LinkMovementMethod on this view.
						content.append(Html.fromHtml(message));
					}
				});
			}

			@JavascriptInterface
			public void androidAppendContent(final String contentText) {
				mHandler.post(new Runnable() {
					public void run() {
						content.append(Html.fromHtml(contentText));
					}
				});
			}

			@JavascriptInterface
			public void androidClearSendText() {
				mHandler.post(new Runnable() {
					public void run() {
						edit.setText("");
					}
				});
			}

			@JavascriptInterface
			public void androidShowWaiting() {
				mHandler.post(new Runnable() {
					public void run() {
						Log.i("waiting", "show");
						refresh.setVisibility(View.VISIBLE);
					}
				});
			}

			@JavascriptInterface
			public void androidHideWaiting() {
				mHandler.post(new Runnable() {
					public void run() {
						Log.i("waiting", "gone");
						refresh.setVisibility(View.GONE);
					}
				});
			}

			@JavascriptInterface
			public void androidShowMake(final String make) {
				mHandler.post(new Runnable() {
					public void run() {
						showMakeText(make);
					}
				});
			}
		}, "yodjs");

	}

	public void showMakeText(String strText) {
		Toast.makeText(getApplicationContext(), strText, Toast.LENGTH_LONG)
				.show();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any tap reaching the activity hides the keyboard of the focused view, and only on
		// ACTION_DOWN, so it happens once per gesture.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (getCurrentFocus() != null
					&& getCurrentFocus().getWindowToken() != null) {
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);

			}
		}
		return super.onTouchEvent(event);
	}

	public void returnBackButton() {
        Button returnbtn = (Button) findViewById(R.id.title_style_01_img1);
        returnbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	showDialog();
            }
        });
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // A repeat count of 0 means holding the key opens one dialog, not several; returning true
	    // keeps the default back action from finishing the activity.
	    if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
	    	showDialog();
	    	return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
	public void showDialog() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle("是否退出聊天");
		dialog.setMessage("确定要退出聊天窗口吗?");		
		
		dialog.setPositiveButton("确定", new AlertDialog.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int arg1) {
				dialog.cancel();
				//执行退出登录，先关闭程序在服务器的登录，然后停止WebView的所有行为		
				wv.loadUrl("javascript:yodjs_close_window()");
				wv.stopLoading();
				finish();
			}
		});
		dialog.setNegativeButton("取消", new AlertDialog.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	
	@Override
	protected void onDestroy() {
		//退出脚本已在队列中，WebView到销毁时才释放
		wv.destroy();
		super.onDestroy();
	}

	/**
	 * Returns true as soon as any network reports CONNECTED; returns false if the service or its
	 * list is null, or if the list is empty.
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

}

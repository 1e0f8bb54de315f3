/*
 * Lets a user report a wrong store location. The store arrives as the "currItem" extra, its
 * address and "longitude,latitude" are shown, and submit posts the typed address and coordinates
 * on a background thread. The reply string comes back through MyHandler on the main thread to
 * resultData. resultData checks it with isConnection, shows a toast with the outcome, closes the
 * screen when the reply is exactly "true", and re-enables the form.
 */
package com.selterio.info.view;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.selterio.info.R;
import com.selterio.info.bean.StoreLocaBean;
import com.selterio.info.util.MyHttpClient;

/**
 * 药店位置报错：显示当前地址和经纬度，提交用户填写的正确地址和经纬度
 */
public class StoreErrorActivity extends Activity {
	private StoreLocaBean currItem;
	private EditText rightAddress;
	private EditText rightLog;
	private EditText rightLat;
	private Button submit;
	private ProgressBar refresh;
	/**
	 * Built while the activity is constructed on the main thread, so its messages, and with them
	 * resultData, run on that thread.
	 */
	private MyHandler handler = new MyHandler(this);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_store_error);
		currItem = (StoreLocaBean) getIntent().getSerializableExtra("currItem");

		((TextView) findViewById(R.id.store_error_address)).setText(currItem.getAddress());
		((TextView) findViewById(R.id.store_error_latlog)).setText(currItem.getLongitude() + "," + currItem.getLatitude());
		rightAddress = (EditText) findViewById(R.id.store_error_right_address);
		rightLog = (EditText) findViewById(R.id.store_error_right_log);
		rightLat = (EditText) findViewById(R.id.store_error_right_lat);
		refresh = (ProgressBar) findViewById(R.id.store_error_refresh);

		Button returnbtn = (Button) findViewById(R.id.title_style_01_img1);
		returnbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		submit = (Button) findViewById(R.id.store_error_submit);
		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String address = rightAddress.getText().toString().trim();
				final String log = rightLog.getText().toString().trim();
				final String lat = rightLat.getText().toString().trim();
				if (address.equals("") || log.equals("") || lat.equals("")) {
					showMakeText("请填写正确的地址和经纬度");
					return;
				}
				// Locking the button before the thread starts blocks a second submission until
				// resultData unlocks it.
				submit.setEnabled(false);
				refresh.setVisibility(View.VISIBLE);
				new Thread() {
					@Override
					public void run() {
						executeSubmitInfo(address, log, lat);
					}
				}.start();
			}
		});
	}

	//子线程执行
	private void executeSubmitInfo(String address, String log, String lat) {
		// Runs on the worker thread, so it touches no views. The store id and the three typed
		// values go out as form fields, and the reply goes to the handler as message 1.
		List<NameValuePair> name = new ArrayList<NameValuePair>();
		name.add(new BasicNameValuePair("id", currItem.getId()));
		name.add(new BasicNameValuePair("address", address));
		name.add(new BasicNameValuePair("longitude", log));
		name.add(new BasicNameValuePair("latitude", lat));
		String httpstr = getHttpDataFormWeb("http://www.store-service.example/android/index!storeerror.html2?key=YOUR_API_KEY", name);
		Message message = new Message();
		message.what = 1;
		Bundle bd = new Bundle();
		bd.putString("httpstr", httpstr);
		message.setData(bd);
		handler.sendMessage(message);
	}

	public void resultData(String httpstr) {
		if (isConnection(httpstr)) {
			// Only the exact reply "true" counts as success; any other accepted reply, such as
			// "false", gets the failure toast.
			if (httpstr.equals("true")) {
				showMakeText("提交成功,谢谢您的支持");
				finish();
			} else {
				showMakeText("很抱歉，提交失败了");
			}
		}
		// Reached whatever the reply is, so a failed or rejected submit leaves the form usable
		// again.
		submit.setEnabled(true);
		refresh.setVisibility(View.GONE);
	}

	/*
	 * 判断返回结果是否为错误
	 */
	public boolean isConnection(String httpstr) {
		boolean checkStatus = false;
		if (httpstr != null) {
			// A reply that merely contains "ERROR_CODE_" is an error, as "<p>ERROR_CODE_404</p>"
			// is. The other markers must match the whole reply, so "ERROR_IO later" is accepted as
			// data.
			if (httpstr.indexOf("ERROR_CODE_") != -1) {
				this.showMakeText("连接发生错误，" + httpstr);
			} else if (httpstr.equals("ERROR_CONN_TIMEOUT")) {
				this.showMakeText("连接超时!");
			} else if (httpstr.equals("ERROR_ENCODING")) {
				this.showMakeText("不支持编码，发生异常!");
			} else if (httpstr.equals("ERROR_IO")) {
				this.showMakeText("无法连接服务器!");
			} else if (httpstr.equals("ERROR_PROTOCOL")) {
				this.showMakeText("连接发生协议错误!");
			} else {
				checkStatus = true;
			}
		}
		return checkStatus;
	}

	public void showMakeText(String strText) {
		Toast.makeText(getApplicationContext(), strText, Toast.LENGTH_LONG).show();
	}

	/*
	 * 获取http数据
	 */
	public String getHttpDataFormWeb(String url, List<NameValuePair> param) {
		String httpstr = "ERROR_CONN_TIMEOUT";
		try {
			// Each exception becomes the marker that isConnection recognises; the two narrower
			// catches must stay ahead of the IOException catch, since both extend IOException.
			httpstr = MyHttpClient.getContentByHttpPost(url, param);
		} catch (ClientProtocolException e) {
			httpstr = "ERROR_PROTOCOL";
		} catch (UnsupportedEncodingException e) {
			httpstr = "ERROR_ENCODING";
		} catch (IOException e) {
			httpstr = "ERROR_IO";
		}
		return httpstr;
	}

	private static class MyHandler extends Handler {
		/**
		 * Held weakly so a pending reply does not keep a closed screen alive; a reply that arrives
		 * after the activity was collected is dropped.
		 */
		WeakReference<StoreErrorActivity> mActivity;

		MyHandler(StoreErrorActivity activity) {
			mActivity = new WeakReference<StoreErrorActivity>(activity);
		}

		public void handleMessage(Message msg) {
			StoreErrorActivity theActivity = mActivity.get();
			if (theActivity == null) {
				return;
			}
			switch (msg.what) {
			case 1:
				theActivity.resultData(msg.getData().getString("httpstr"));
				break;
			}
		}
	}
}

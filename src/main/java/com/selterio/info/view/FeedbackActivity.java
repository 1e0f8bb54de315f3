/*
 * Sends free-text feedback, together with the device's ANDROID_ID, as an HTTP POST and reports the
 * server's reply. A non-blank submit checks connectivity, disables the button and shows a progress
 * dialog. A worker thread then posts the form and hands the reply string to MyHandler as message
 * 1, which calls resultData on the main thread. Network failures come back as sentinel strings
 * such as ERROR_IO rather than as exceptions. The draft text is restored from the activity's
 * preferences in onCreate and saved there in onPause.
 */
package com.selterio.info.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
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

public class FeedbackActivity extends Activity {
	private EditText content; 
	private Button submit; 
	private ProgressDialog pd; 
	private MyHandler handler = new MyHandler(this); 
	private InputMethodManager imm;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		content 	= (EditText)this.findViewById(R.id.feedback_content);
		//引用持久文件
        SharedPreferences content_tmp = getPreferences(Activity.MODE_APPEND);
		// Restores the draft that onPause saved under feedback_content; with no saved value the
		// field starts empty.
		content.setText(content_tmp.getString("feedback_content", ""));  
		Button returnbtn	= (Button) this.findViewById(R.id.title_style_01_img1);
		returnbtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		Button clear 	= (Button)this.findViewById(R.id.feedback_clear);
		clear.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				content.setText("");
			}
		});
		submit 	= (Button)this.findViewById(R.id.feedback_submit);
		submit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String contentText = content.getText().toString().trim();
				// Input that trims to empty, such as only spaces, is ignored without any message.
				if(!contentText.equals("")){
					FeedbackActivity.this.submitInfo(contentText);
				}
			}
		});
		imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE); 
	}
	/*
	 * 发送数据
	 */	
	public void submitInfo(final String contentText) { 
		if (isConnectingToInternet()) { 
			// The button stays disabled until resultData runs, which blocks a second submission
			// while one is in flight.
			submit.setEnabled(false);
			pd = new ProgressDialog(this);  
			pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	        pd.setTitle("提示");  
	        pd.setIndeterminate(false);  
	        pd.setCancelable(true);;  
	        pd.setMessage("提交中，请等待...");
	        // Cancelling only closes the dialog; the worker thread keeps running and its reply
	        // still reaches resultData.
	        pd.setButton("取消",new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,int which) { 
										dialog.cancel();
									} 
								});
	        pd.show();  
			// 开启子线程，因为访问网络数据，导致主线程堵塞，应该放在子线程里面 
			new Thread() {
				@Override
				public void run() { 
					executeSubmitInfo(contentText);
				} 
			}.start();
		}else{ 
			showMakeText("无法连接，请检查网络是否可用!");
		}
	}
	//子线程执行
    private void executeSubmitInfo(String contentText) {
    	// The form carries two fields, androidid and feedbackcontent.
    	List<NameValuePair> name = new ArrayList<NameValuePair>();
        name.add(new BasicNameValuePair("androidid", getLocalAndroidId()));
        name.add(new BasicNameValuePair("feedbackcontent",contentText));
        String httpstr =  getHttpDataFormWeb("http://www.sampleapp.example/android/index!add.html2?key=YOUR_API_KEY", name);
		Message message = new Message();
		message.what=1;
		Bundle bd = new Bundle();
		bd.putString("httpstr", httpstr);
		message.setData(bd);
		// The reply, or an error sentinel, crosses back to the main thread in the message bundle
		// under httpstr.
		handler.sendMessage(message);
	}
	public void resultData(String httpstr){
		if (this.isConnection(httpstr)) { 
			//返回正常
			if(httpstr.equals("true")){ 
				content.setText("");
				this.showMakeText("提交成功,谢谢您的支持");	
			}else if(httpstr.equals("stop")){ 
				AlertDialog.Builder dialog = new AlertDialog.Builder(this);
				dialog.setTitle("提交失败");
				dialog.setMessage("感谢您，您之前提交的意见，还处理中...");
				dialog.setPositiveButton("确定",new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog,
																int arg1) { 
												dialog.cancel();
											}
										}); 
				dialog.show();
			}else{
				this.showMakeText("很抱歉，提交失败了");	
			}
			//重置
			pd.cancel();
		}
		// Reached whatever the reply, so the button is re-enabled and the dialog closed even after
		// an error toast.
		submit.setEnabled(true);
		pd.cancel();	  		
	}
	/*
	 * 获取本地androidID
	 */
	public String getLocalAndroidId(){
		return Settings.Secure.getString(getContentResolver(),Settings.Secure.ANDROID_ID);
	}
    /*
     * 判断返回结果是否为错误
     */
	public boolean isConnection(String httpstr){
		// Returns true only for a non-null reply that matches none of the error sentinels, and
		// each sentinel shows its own toast. ERROR_CODE_ is matched anywhere in the string; the
		// others only as the whole string.
		boolean checkStatus = false;
 		if(httpstr!=null){
 			if(httpstr.indexOf("ERROR_CODE_")!=-1){
 				this.showMakeText("连接发生错误，"+ httpstr);
 			}else if(httpstr.equals("ERROR_CONN_TIMEOUT")){
 				this.showMakeText("连接超时!");
 			}else if (httpstr.equals("ERROR_ENCODING")){
 				this.showMakeText("不支持编码，发生异常!");
 			}else if (httpstr.equals("ERROR_IO")){
 				this.showMakeText("无法连接服务器!");
 			}else if (httpstr.equals("ERROR_PROTOCOL")){
 				this.showMakeText("连接发生协议错误!");
 			}else{
 				checkStatus = true;
 	       	}
 		}
 		return checkStatus;
    }
	public boolean isConnectingToInternet() {
		ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context
				.CONNECTIVITY_SERVICE);
		if (connectivity != null) {
			// Returns true as soon as any network reports CONNECTED; a missing service or a null
			// info array counts as offline.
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
	public void showMakeText(String strText){
		Toast.makeText(getApplicationContext(),strText,Toast.LENGTH_LONG).show();
	}
	
	/*
	 * 获取http数据
	 */
	public String getHttpDataFormWeb(String url,List<NameValuePair> param){		
		String httpstr = "ERROR_CONN_TIMEOUT";
		// ClientProtocolException and UnsupportedEncodingException both extend IOException, so
		// they must be caught before it, and each maps to a sentinel that isConnection recognizes.
		try {
			httpstr = MyHttpClient.getContentByHttpPost(url,param);
		}catch (ClientProtocolException e) {	
			httpstr = "ERROR_PROTOCOL";
        }catch (UnsupportedEncodingException e){
        	httpstr = "ERROR_ENCODING";
        }catch (IOException e){
        	httpstr = "ERROR_IO";
        }	
		return httpstr;
	}
  
    @Override  
    protected void onPause() {
        // Data to be saved
		String contentText = content.getText().toString();
		//引用持久文件
        SharedPreferences uiState = getPreferences(Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = uiState.edit();
        editor.putString("feedback_content", contentText);
        // Commit to storage  
        editor.commit();  
        super.onPause();
    }
    @Override
    protected void onDestroy() {
        // 离开页面时关闭进度框
        if (pd != null && pd.isShowing())
            pd.dismiss();
        super.onDestroy();
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Activity.onTouchEvent only sees touches that no view consumed, so a tap on empty space
        // hides the soft keyboard for the focused view.
        if (event.getAction() == MotionEvent.ACTION_DOWN) { 
            if (this.getCurrentFocus() != null) 
                if (this.getCurrentFocus().getWindowToken() != null) 
                    imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        return super.onTouchEvent(event);
    }

    /**
     * Keeps only a weak reference to the activity; a reply that arrives after the activity is
     * collected is discarded.
     */
    private static class MyHandler extends Handler {
		WeakReference<FeedbackActivity> mActivity;

		MyHandler(FeedbackActivity activity) {
		     mActivity = new WeakReference<FeedbackActivity>(activity);
		}

		public void handleMessage(Message msg) {
			FeedbackActivity theActivity = mActivity.get();
			if(theActivity == null){
				return;
			}
			switch (msg.what) {
				case 1: 
					String httpstr = msg.getData().getString("httpstr"); 
					theActivity.resultData(httpstr);
					break;
			}
		 }
    }

}

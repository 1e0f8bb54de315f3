/*
 * Shows a logged-in member's points and virtual-currency balance, and lets them exchange points
 * for an amount picked from a spinner. On create it reads the login state from shared preferences
 * and, if absent, opens the login screen instead; otherwise it builds the views and starts a
 * background GET for the current figures. Each network call runs on its own thread and posts its
 * raw response string to MyHandler on the main thread, tagged 1 for the initial load and 2 for an
 * exchange. Both result paths screen the string for error sentinels, split the '||'-separated
 * reply and pass the fields to setBaseInfo, which rebuilds the spinner from '#'-separated amounts.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.selterio.info.R;
import com.selterio.info.util.MyHttpClient;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;

/**
 * The activity is its own spinner listener, so each selection lands in currIndex, which updateInfo
 * later uses to pick the raw amount.
 */
public class MemberCentsActivity extends Activity  implements AdapterView.OnItemSelectedListener{

	/**
	 * Holds the raw amounts from the server, not the display labels; its indexes line up with the
	 * adapter's labels built in setBaseInfo.
	 */
	private String[] spinnerData;
	private Spinner spinner;

	//组件声明
	private Button edit_btn;
	private TextView cents;
	private TextView nbill;
	private TextView ts0;
	private TextView ts1;
	private TextView ts2;
	private TextView ts3;
	private TextView ts4;
	private ProgressBar refresh;
	/**
	 * Created anew on each submit and closed by resultUpdateData or onDestroy.
	 */
	private ProgressDialog pd;

	//积分兑换比例
	private String scale="100";

	//用户名称
	private String username;

	//登陆状态
	private boolean status;

	//隐藏键盘
	private InputMethodManager imm;  

	/**
	 * Replaced wholesale in setBaseInfo rather than modified, since an ArrayAdapter built over an
	 * array cannot grow or shrink.
	 */
	private ArrayAdapter<String> adapter;

	//获取选中项的索引
	private int currIndex=0;

	//handler对象
	private  MyHandler handler=new MyHandler(this); 

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_member_cents);

		imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		//判断用户是否已经登陆
		if(!isLogin())
		{
			// When not logged in, the view setup below is skipped, so this instance must finish
			// and never reach code that uses the widget fields.
			Intent intent=new Intent(this,LoginActivity.class);
			startActivity(intent);
			this.finish();
		}
		else
		{
			//初始化返回按钮的点击回调事件
			returnBackButton();

			//初始化页面组件
			initView();

			//获取服务器上的数据
			getData();

			//初始化更新按钮的点击回调事件
			initUpdateInfo();
		}
	}

	//初始化页面组件
	public void initView()
	{
		edit_btn=(Button)findViewById(R.id.member_edit);
		cents=(TextView)findViewById(R.id.member_info_cents);
		nbill=(TextView)findViewById(R.id.member_info_nbill);
		// Before the server replies there are no amounts, so the spinner starts empty and
		// updateInfo does nothing.
		if(spinnerData==null)
			spinnerData=new String[0];
		adapter=new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, spinnerData);  
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);  
		spinner = (Spinner) findViewById(R.id.member_info_spinner);  
		spinner.setAdapter(adapter);  
		spinner.setOnItemSelectedListener(this);  
		ts0=(TextView)findViewById(R.id.member_info_ts0);
		ts1=(TextView)findViewById(R.id.member_info_ts1);
		ts2=(TextView)findViewById(R.id.member_info_ts2);
		ts3=(TextView)findViewById(R.id.member_info_ts3);
		ts4=(TextView)findViewById(R.id.member_info_ts4);
		ts0.setText("温馨提示");
		ts1.setText("1.兑换后不可撤销");
		ts2.setText("2、您兑换的是虚拟货币，兑换成功后自动为您充值到你的“虚拟帐户”中，虚拟货币可在21药店使用。");
		// Shows the default ratio until a reply supplies one.
		updateTsData(scale);
		ts4.setText("4、仅限本ID使用，不能折算为现金、也不能再次兑换为积分。");
		refresh = (ProgressBar) findViewById(R.id.member_info_refresh);
	}

	//初始化tips动态数据
	public void updateTsData(String scale)
	{
		ts3.setText("3、兑换比例为"+scale+":1（每"+scale+"积分可兑换虚拟货币1元）。");
	}

	//获取服务器的数据
	public void getData()
	{
		//判断网络是否连接
		if(isConnectingToInternet())
		{
			// Loading indicator on and spinner locked; resultData undoes both whether the reply
			// succeeded or not.
			refresh.setVisibility(View.VISIBLE);
			spinner.setEnabled(false);

			//开启线程发送http请求
			new Thread() {  
				@Override  
				public void run() {  
					//获取http请求返回的数据
					String httpstr = getHttpDataFormWeb("http://www.member-shop.example/android/index!membercents.html2?key=YOUR_API_KEY&u="+Uri.encode(username),null);
					// Runs on the worker thread; the bundle carries the raw reply, and what=1
					// routes it to resultData on the main thread.
					Message message=new Message();
					message.what=1;
					Bundle bd=new  Bundle();
					bd.putString("httpstr", httpstr);
					//将结果放到消息中
					message.setData(bd);
					//发消息传递给主线程来处理
					handler.sendMessage(message);
				}  
			}.start();
		}
		else
			showMakeText("无法连接，请检查网络是否可用!");
	}

	//初始化更新的点击回调事件
	public void initUpdateInfo()
	{
		edit_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateInfo();
			}
		});
	}

	//关于下拉框选中项的回调函数
	@Override
	public void onItemSelected(AdapterView<?> arg0, View arg1,int arg2, long arg3) {
		// arg2 is the selected position within the current adapter.
		currIndex=arg2;
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}

	//更新信息处理方法
	public void updateInfo()
	{
		// No amounts loaded yet or none offered, so nothing can be submitted.
		if(spinnerData==null||spinnerData.length==0)
			return;
		//获取所选项的值
		final String param=spinnerData[currIndex];
		//提交更新
		submitInfo(param);
	}

	//提交信息方法
	public void submitInfo(final String param)
	{
		//禁用按钮
		edit_btn.setEnabled(false);
		// Cancelling only closes this dialog; the request thread keeps running and the edit button
		// stays disabled until resultUpdateData handles the reply.
		pd = new ProgressDialog(this);
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.setTitle("提示");
		pd.setIndeterminate(false);
		pd.setCancelable(true);
		pd.setMessage("提交中，请等待...");
		pd.setButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		pd.show();

		//开启线程发送http请求
		new Thread() {  
			@Override  
			public void run() {  
				//获取http请求返回的数据
				String httpstr = getHttpDataFormWeb("http://www.member-shop.example/android/index!updatemembercents.html2?key=YOUR_API_KEY&u="+Uri.encode(username)+"&s="+param,null);
				Message message=new Message();
				// what=2 routes the reply to resultUpdateData.
				message.what=2;
				Bundle bd=new  Bundle();
				bd.putString("httpstr", httpstr);
				//将结果放到消息中
				message.setData(bd);
				//发消息传递给主线程来处理
				handler.sendMessage(message);
			}  
		}.start();

	}

	//处理返回的数据
	public void resultData(String httpstr)
	{
		//判断网络连接，是否有错误
		if(isConnection(httpstr))
		{
			//以||分割传过来的字符串
			String[] info=httpstr.split("\\|\\|");

			//获取结果
			String tag=info.length>0?info[0]:"";

			//判断结果是否为真
			if(tag.equals("OK"))
			{
				// Missing trailing fields become empty strings; e.g. "OK||350||3.5" gives cents
				// "350", nbill "3.5", and empty scale and amount list.
				String centsStr=(info.length>1?info[1]:"").trim();
				String nbillStr=(info.length>2?info[2]:"").trim();
				String scaleStr=(info.length>3?info[3]:"").trim();
				String spinnerStr=(info.length>4?info[4]:"").trim();

				//设置积分、虚拟币、spinner等信息
				setBaseInfo(centsStr, nbillStr, scaleStr, spinnerStr);
			}
			else
			{
				showMakeText("信息加载失败，请重新登录!");
			}
		}

		// Runs on every path, including error sentinels and non-OK replies, so the screen never
		// stays locked.
		spinner.setEnabled(true);
		refresh.setVisibility(View.GONE);
	}

	//处理返回的update信息
	public void resultUpdateData(String httpstr)
	{
		//判断网络连接，是否有错误
		if(isConnection(httpstr))
		{
			//以||分割传过来的字符串
			String[] info=httpstr.split("\\|\\|");
			//获取结果
			String tag=info.length>0?info[0]:"";
			//判断结果是否为真
			if(tag.equals("OK"))
			{
				// An exchange reply uses the same field layout as the load reply, so a success
				// refreshes balances and the amount list in one step.
				String centsStr=(info.length>1?info[1]:"").trim();
				String nbillStr=(info.length>2?info[2]:"").trim();
				String scaleStr=(info.length>3?info[3]:"").trim();
				String spinnerStr=(info.length>4?info[4]:"").trim();
				//弹出兑换成功信息
				showMakeText("兑换成功");
				//设置积分、虚拟币、spinner等信息
				setBaseInfo(centsStr, nbillStr, scaleStr, spinnerStr);
			}
			else if(tag.equals("NO"))
			{
				// "NO" is reported to the user as insufficient points; any other non-OK tag is a
				// generic failure.
				showMakeText("对不起，您的积分不足");
			}
			else
			{
				showMakeText("很抱歉，兑换失败了");
			}
		}
		//启用按钮
		edit_btn.setEnabled(true);
		//取消进度框
		pd.cancel();
	}

	//设置积分、虚拟币、spinner等信息
	public void setBaseInfo(String centsStr,String nbillStr,String scaleStr,String spinnerStr)
	{
		//设置积分、虚拟币
		cents.setText(centsStr+"分");
		nbill.setText(nbillStr+"元");

		//没有可兑换金额时列表为空，缺少兑换比例时按默认比例显示
		spinnerData=spinnerStr.equals("")?new String[0]:spinnerStr.split("#");
		// Falls back to the scale field, which is only set by its initializer, so the fallback is
		// "100".
		if(scaleStr.equals(""))
			scaleStr=scale;
		// Display labels pair each amount with its points cost; with amounts "1#5" and scale "100"
		// they read "1元 (100分)" and "5元 (500分)".
		String[] tmpData = new String[spinnerData.length]; 
		for(int i=0;i<spinnerData.length;i++)
		{
			tmpData[i]=spinnerData[i]+"元 ("+(Integer.parseInt(spinnerData[i])*Integer.parseInt(scaleStr))+"分)";
		}
		updateTsData(scaleStr);
		// The new adapter uses the labels, while spinnerData keeps the raw amounts that submitInfo
		// sends.
		adapter=new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, tmpData);  
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);  
		spinner.setAdapter(adapter);  

	}

	//离开页面时关闭进度框
	@Override
	protected void onDestroy()
	{
		// Closes a dialog still open when the activity is destroyed, so the window is not leaked.
		if(pd!=null&&pd.isShowing())
			pd.dismiss();
		super.onDestroy();
	}

	//返回按钮
	public void returnBackButton()
	{
		//返回按钮绑定该事件
		Button returnbtn=(Button)findViewById(R.id.title_style_01_img1);
		returnbtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MemberCentsActivity.this.onBackPressed();
			}
		});
	}

	//判断是否登陆
	public boolean isLogin()
	{
		// Besides returning the flag, this fills username, which both request URLs use.
		SharedPreferences sp = getSharedPreferences("USER_LOGIN_STATUS", Context.MODE_PRIVATE);
		status=sp.getBoolean("LOGIN_STATUS", false);
		username=sp.getString("USER_NAME", "");
		return status;
	}

	//自定义提示信息
	public void showMakeText(String strText)
	{
		// Uses the application context so the toast does not hold a reference to this activity.
		Toast.makeText(getApplicationContext(), strText, Toast.LENGTH_LONG).show();
	}

	//判断网络连接，是否有错误
	public boolean isConnection(String httpstr)
	{
		// A null reply returns false with no message; any string containing "ERROR_CODE_" is shown
		// in full; the other sentinels must match exactly; every other string counts as a usable
		// reply.
		if(httpstr!=null)
		{
			if(httpstr.indexOf("ERROR_CODE_")!=-1)
			{
				showMakeText("连接发生错误，"+httpstr);
			}
			else if(httpstr.equals("ERROR_CONN_TIMEOUT"))
			{
				showMakeText("连接超时!");
			}
			else if(httpstr.equals("ERROR_ENCODING"))
			{
				showMakeText("不支持编码，发生异常!");
			}
			else if(httpstr.equals("ERROR_IO"))
			{
				showMakeText("无法连接服务器!");
			}
			else if(httpstr.equals("ERROR_PROTOCOL"))
			{
				showMakeText("连接发生协议错误!");
			}
			else
			{
				return true;
			}
		}
		return false;
	}

	//判断网络连接
	public boolean isConnectingToInternet(){       
		ConnectivityManager connectivity =(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		if(connectivity != null){
			// Returns true as soon as any network reports CONNECTED, whatever its type.
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if(info != null){
				for (int i = 0; i < info.length; i++){ 
					if(info[i].getState() == NetworkInfo.State.CONNECTED){
						return true;
					}
				}
			}
		}
		return false;
	}

	//获取http传过来的数据
	public String getHttpDataFormWeb(String url,List<NameValuePair> params)
	{
		// Exceptions become the sentinel strings that isConnection recognises; both callers here
		// pass null params, so only the GET branch is used.
		String strResult="";
		try {
			if(params==null)
			{
				//如果参数为空，采取提交方式为get，无参数
				strResult=MyHttpClient.getContentByHttpGet(url);
			}
			else
			{
				//如果有参数，采取提交方式为post，有参数
				strResult=MyHttpClient.getContentByHttpPost(url, params);
			}
		}
		catch(ClientProtocolException e)
		{
			strResult="ERROR_PROTOCOL";
		}
		catch(UnsupportedEncodingException e)
		{
			strResult="ERROR_ENCODING";
		}
		catch(IOException e)
		{
			strResult="ERROR_IO";
		}
		return strResult;
	}

	//点击键盘以外的区域，隐藏软键盘
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Hides the keyboard on a touch-down that reached the activity, meaning no child view
		// consumed it.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			//隐藏软键盘  
			if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {  
				imm.hideSoftInputFromWindow(MemberCentsActivity.this.getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);  
			}  
		}  
		return super.onTouchEvent(event);  
	}

	//定义handler类，继承handler
	private static class MyHandler extends Handler {  
		/**
		 * A weak reference lets the activity be collected while a request thread still holds a
		 * message for this handler.
		 */
		WeakReference<MemberCentsActivity> mActivity; 

		MyHandler(MemberCentsActivity activity) {  
			mActivity = new WeakReference<MemberCentsActivity>(activity); 
		}  
		@Override  
		public void handleMessage(Message msg) { 
			// Null once the activity is gone, in which case a late reply is dropped.
			MemberCentsActivity theActivity=mActivity.get();
			//页面已被回收时不再处理
			if (theActivity == null)
				return;
			switch (msg.what) {  
			case 1:
				String httpstr = msg.getData().getString("httpstr");
				//调用处理数据方法
				theActivity.resultData(httpstr);
				break;
			case 2:
				String httpstr1 = msg.getData().getString("httpstr");
				//调用处理数据方法
				theActivity.resultUpdateData(httpstr1);
				break;
			default:  
				break;  
			}  
		}  
	}  

}

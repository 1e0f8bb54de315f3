/*
 * Shows the member page when the shared USER_LOGIN_STATUS preferences say the user is logged in;
 * otherwise it opens LoginActivity and finishes before any view setup. Cached profile values are
 * shown first, then a GET on a background thread, keyed by the stored USER_NAME, fetches fresh
 * ones. The reply returns to the UI thread in a handler message with what = 1. An OK reply is
 * split on "||" into name, points, balance and avatar URL, which are displayed, cached locally,
 * and copied into the login-status display name. Below the profile, a two-group expandable menu
 * built from fixed maps acts on each child's "tag", and the list height is recomputed on every
 * expand or collapse.
 */
package com.selterio.info.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.selterio.info.R;
import com.selterio.info.util.AsyncImageLoader;
import com.selterio.info.util.MyHttpClient;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;

public class MemberActivity extends Activity {
	private ExpandableListView expandableListView = null;
	/**
	 * Each group map holds its label under "listview_06_textview". childData runs parallel to it
	 * by index, and each child map holds a "tag" action code and a label under
	 * "listview_07_textview".
	 */
	private List<Map<String, String>> groupData = null;
	private List<List<Map<String, String>>> childData = null;
	private ExpandableListAdapter adapter = null;
	private boolean status;
	/**
	 * Filled by isLogin from USER_NAME and placed, encoded, in the member request URL.
	 */
	private String username;
	private ImageView pic, refreshImg;
	private TextView name, cents, nbill;
	private Button edit;
	private MyHandler handler = new MyHandler(this);
	private ProgressBar refreshPro;
	private AsyncImageLoader asyncImage;
	
	/**
	 * Same pattern as in LoginActivity: it runs on the UI thread and holds only a weak reference,
	 * so a message that arrives after the activity is gone is dropped.
	 */
	private static class MyHandler extends Handler {
		WeakReference<MemberActivity> mActivity;
		 
		MyHandler(MemberActivity activity) {
			mActivity = new WeakReference<MemberActivity>(activity);
		}
		 
		@Override
		public void handleMessage(Message msg) {
			MemberActivity theActivity = mActivity.get();
			if (theActivity == null) {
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
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_member);
		// isLogin has to run first because it also sets username. When it fails, every view field
		// stays null, so nothing after the redirect may touch them.
		if (!isLogin()) {
			Intent intent = new Intent(MemberActivity.this, LoginActivity.class);
			startActivity(intent);
			finish();
		} else {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
			// Must exist before initView, whose call to setBaseInfo may ask this loader for the
			// avatar.
			asyncImage = new AsyncImageLoader(settings);
			
			returnBackButton();
			expandableListView = (ExpandableListView)findViewById(R.id.member_list);
			// 设置数据分组和子组
			this.setGroupData();
			// The adapter keeps references to these same lists, and the child click listener
			// indexes childData directly, so both must stay in the same group order.
			this.setChildData();
			// 创建扩展适配器对象
			adapter = new MyExpandableListAdapter(groupData, childData);
			// 适配器绑定
			expandableListView.setAdapter(adapter);
			// 初始化设定ExpandableListView的高度
			setListViewHeightBasedOnChildren(expandableListView);
			// Must come before initView, because initView may call getData, which changes the
			// visibility of refreshPro and refreshImg.
			initRefreshBtn();
			// 初始化表单元素
			initView();
			// 事件绑定
			initListener();
			// 取服务器数据
			getData();
		}
	}
	
	/**
	 * 初始化页顶部刷新按钮
	 */
	public void initRefreshBtn() {
		refreshImg = (ImageView)findViewById(R.id.title_style_01_img2);
		refreshPro = (ProgressBar)findViewById(R.id.member_refresh);
		refreshImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getData();
			}
		});
	}
	
	/**
	 * 通过HTTP获取数据
	 */
	public void getData() {
		// While a request is running, the spinner replaces the refresh icon; resultData swaps them
		// back. When offline, only a toast is shown and the icons stay as they are.
		if (this.isConnectingToInternet()) {
			// 进度条状态提示框
			refreshPro.setVisibility(View.VISIBLE);
			refreshImg.setVisibility(View.GONE);
			// 执行后台异步线程( HTTP连接，因不能在mainActivity调用)
			new Thread(){
				public void run() {
					// Uri.encode escapes the username, so characters such as spaces or "&" cannot
					// break the query string.
					String httpstr = getHttpDataFormWeb("http://api.example/android/index!member.html2?key=YOUR_SYSTEM_KEY&u=" + Uri.encode(username));
					Message message = new Message();
					message.what = 1;
					Bundle bd = new Bundle();
					bd.putString("httpstr", httpstr);
					message.setData(bd);
					// 向handler发送消息,更新UI
					handler.sendMessage(message);
				}
			}.start();
		} else {
			showMakeText("无法连接，请检查网络是否可用!");
		}
	}
	
	/**
	 * 处理getData请求返回的字符串
	 */
	public void resultData(String httpstr) {
		// Example: "OK||n1||120||3.50||u" gives name "n1", points "120", balance "3.50" and URL
		// "u", shown as "积分：120分" and "虚拟账户：3.50元". Missing trailing segments become "".
		if (this.isConnection(httpstr)) {
			// 解析返回信息
			String[] info = httpstr.split("\\|\\|");
			String resflag = info.length > 0 ? info[0] : "";
			if (resflag.equals("OK")) {
				String name = info.length > 1 ? info[1] : "";
				String cents = info.length > 2 ? info[2] : "";
				String nbill = info.length > 3 ? info[3] : "";
				String url = info.length > 4 ? info[4] : "";
				name = name.trim();
				cents = cents.trim();
				nbill = nbill.trim();
				url = url.trim();
				// 设置会员基本信息的显示
				this.setBaseInfo(name, cents, nbill, url);
				// 保存会员信息到本地
				this.saveInfo(name, cents, nbill, url);
				// 更新登录状态的昵称
				this.updateAnonName(name);
			} else {
				showMakeText("信息加载失败，请重新登录!");
			}
		} 
		// Runs on every path, including error replies, so the refresh icon always comes back.
		refreshPro.setVisibility(View.GONE);
		refreshImg.setVisibility(View.VISIBLE);
	}
	
	/**
	 * 保存会员信息到本地
	 */
	public void saveInfo(String name, String cents, String nbill, String url) {
		// initView reads these keys back from the same per-activity file, with defaults "", "0",
		// "0" and "".
		SharedPreferences uiState = this.getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor editor = uiState.edit();
		editor.putString("anon_name", name);
		editor.putString("cents", cents);
		editor.putString("nbill", nbill);
		editor.putString("url", url);
		editor.commit();
	}
	
	/**
	 * 更新登录状态的昵称
	 */
	public void updateAnonName(String name) {
		// Changes only ANON_NAME; LOGIN_STATUS and USER_NAME keep the values LoginActivity stored.
		SharedPreferences sp = getSharedPreferences("USER_LOGIN_STATUS", MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("ANON_NAME", name);
		editor.commit();
	}
	
	/**
	 * 初始化表单元素
	 */
	public void initView() {
		pic = (ImageView)findViewById(R.id.member_pic);
		name = (TextView)findViewById(R.id.member_name);
		cents = (TextView)findViewById(R.id.member_cents);
		nbill = (TextView)findViewById(R.id.member_nbill);
		edit = (Button)findViewById(R.id.member_edit);
		// Shows the last cached profile right away, before any network reply arrives.
		SharedPreferences baseInfo = this.getPreferences(MODE_APPEND);
		this.setBaseInfo(baseInfo.getString("anon_name", ""), baseInfo.getString("cents", "0"), baseInfo.getString("nbill", "0"), baseInfo.getString("url", ""));
		edit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MemberActivity.this, MemberInfoActivity.class);
				startActivity(intent);
			}
		});
		if (name.getText().equals("")) {
			this.getData();
		}
	}
	
	/**
	 * 基本信息显示设置
	 */
	public void setBaseInfo(String nameStr, String centsStr, String nbillStr, String url) {
		name.setText(nameStr);
		cents.setText("积分：" + centsStr + "分");
		nbill.setText("虚拟账户：" + nbillStr + "元");
		this.updatePic(url);
	}
	
	/**
	 * 更新个人头像图片
	 */
	public void updatePic(String url) {
		// A null or empty URL leaves the current picture unchanged. The bitmap returned directly
		// and the one passed later to the callback are both applied when non-null, so the image
		// appears whichever way the loader delivers it.
		if (url != null && !url.equals("")) {
			pic.setTag(url);
			Bitmap bitmap = asyncImage.loadImg(url, new AsyncImageLoader.ImgCallback() {
				@Override
				public void refresh(Bitmap bitmap, String url) {
					if (bitmap != null) {
						Drawable drawable = new BitmapDrawable(bitmap);
						pic.setImageDrawable(drawable);
					}
				}
			});
			if (bitmap != null) {
				Drawable drawable = new BitmapDrawable(bitmap);
				pic.setImageDrawable(drawable);
			}
		}
	}
	
	/**
	 * 初始化事件监听
	 */
	public void initListener() {
		// 创建展开ExpandableListView监听器对象
		expandableListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
			@Override   
			public void onGroupExpand(int groupPosition) {
				setListViewHeightBasedOnChildren(expandableListView);
			}
		});
		// 折叠ExpandableListView
		expandableListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
			@Override  
			public void onGroupCollapse(int groupPosition) {
				setListViewHeightBasedOnChildren(expandableListView);
			}
		});
		// 点击ExpandableListView对象中的子对象事件监听
		expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				// Uses the same group and child indices as the adapter. JFDH opens the points
				// screen, ZXZH clears the login and returns to LoginActivity, and TCZH clears the
				// login and closes this page.
				Map<String, String> map = childData.get(groupPosition).get(childPosition);
				if (map.get("tag").equals("JFDH")) {
					showCents();
				} else if (map.get("tag").equals("ZXZH")) {
					logout();
				} else if (map.get("tag").equals("TCZH")) {
					exitLogin();
					finish();
				}
				return false;
			}
		});
	}
	
	/**
	 * 跳转到积分兑换页
	 */
	public void showCents() {
		Intent intent = new Intent(MemberActivity.this, MemberCentsActivity.class);
		startActivity(intent);
	}
	
	/**
	 * 注销账户
	 */
	public void logout() {
		// exitLogin only sets LOGIN_STATUS to false, so USER_NAME and ANON_NAME stay stored after
		// logout.
		exitLogin();
		Intent intent = new Intent(MemberActivity.this, LoginActivity.class);
		startActivity(intent);
		finish();
	}
	
	/**
	 * 退出登录
	 */
	public void exitLogin() {
		SharedPreferences sp = getSharedPreferences("USER_LOGIN_STATUS", MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("LOGIN_STATUS", false);
		editor.commit();
	}
	
	/**
	 * 根据子项的数量动态设置ExpandableListView的高度
	 */
	public static void setListViewHeightBasedOnChildren(ExpandableListView listView) {
		// The list view's own adapter counts visible rows, meaning groups plus the children of
		// expanded groups. Each row's group text view is measured, or the child text view when the
		// row has none, with measure(0, 0), which means unspecified size. Example: three rows of
		// 40 px with a 2 px divider give 120 + 2 × 2 = 124 px.
		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter != null) {
			// 所有组的子总高度
			int totalHeight = 0;
			for (int i = 0, len = listAdapter.getCount(); i < len; i++) {
				View listItem = listAdapter.getView(i, null, listView);
				// 获取textview元素，测量其高度
				TextView tv = (TextView)listItem.findViewById(R.id.listview_06_textview);
				if (tv == null) {
					tv = (TextView)listItem.findViewById(R.id.listview_07_textview);
				}
				// Only the text view is measured, not the whole row, so the padding of the row
				// layout is not added to the height.
				tv.measure(0, 0);
				// 累加高度
				totalHeight += tv.getMeasuredHeight();
			}
			ViewGroup.LayoutParams params = listView.getLayoutParams();
			// 给控件添加样式
			params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
			listView.setLayoutParams(params);
		}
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
	 * 判断是否登录
	 */
	public boolean isLogin() {
		// Reads the file written by LoginActivity.rememberLoginStatus and, as a side effect, sets
		// the status and username fields.
		SharedPreferences sp = getSharedPreferences("USER_LOGIN_STATUS", MODE_PRIVATE);
		status = sp.getBoolean("LOGIN_STATUS", false);
		username = sp.getString("USER_NAME", "");
		return status;
	}
	
	/**
	 * BaseExpandableListAdapter适配器
	 */
	private class MyExpandableListAdapter extends BaseExpandableListAdapter {
		private List<Map<String, String>> groupData;
		private List<List<Map<String, String>>> childData;
		
		//分别是父项和子项的数据源
		public MyExpandableListAdapter(List<Map<String, String>> groupData, List<List<Map<String, String>>> childData) {
			this.groupData = groupData;
			this.childData = childData;
		}
		
		//取得索引位置组中的某个数据
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return childData.get(groupPosition).get(childPosition);
		}
		
		//取得子项ID
		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Positions serve as IDs, which stay fixed here because the menu lists are built once
			// and never change.
			return childPosition;
		}
		
		//返回子项的View对象
		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			// A recycled row is reused as it is, and only its text is replaced.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.listview_07, null);
			}
			// 获取子节点中元素
			TextView tv = (TextView)convertView.findViewById(R.id.listview_07_textview);
			// 赋值
			tv.setText((String)((Map<?, ?>)getChild(groupPosition, childPosition)).get("listview_07_textview"));
			return convertView;
		}
		
		//取得包含子项的总数量
		@Override
		public int getChildrenCount(int groupPosition) {
			return childData.get(groupPosition).size();
		}
		
		//取得索引位置组中的所有数据
		@Override
		public Object getGroup(int groupPosition) {
			return groupData.get(groupPosition);
		}
		
		//取得组、父项的数量
		@Override
		public int getGroupCount() {
			return groupData.size();
		}
		
		//取得父项的ID,返回ID参数（groupPosition）
		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}
		
		//返回父项的View对象
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.listview_06, null);
			}
			// 获取父节点中元素
			TextView tv = (TextView)convertView.findViewById(R.id.listview_06_textview);
			// 赋值
			tv.setText((String)((Map<?, ?>)getGroup(groupPosition)).get("listview_06_textview"));
			// 获取父节点中图片元素
			ImageView iv = (ImageView)convertView.findViewById(R.id.listview_06_img2);
			// 控制图片元素展开或者关闭
			if (isExpanded) {
				iv.setBackgroundResource(R.drawable.down_icon);
			} else {
				iv.setBackgroundResource(R.drawable.righ_icon);
			}
			return convertView;
		}
		
		//父项和子项的ID都是稳定的
		@Override
		public boolean hasStableIds() {
			return true;
		}
		//设置子项是否可选中
		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}
	
	/**
	 * 给父级分类赋值
	 */
	private void setGroupData() {
		// Index 0 is the points group and index 1 the account group; setChildData must add its
		// lists in the same order.
		groupData = new ArrayList<Map<String, String>>();
		// 第一分组
		Map<String, String> tData1 = new HashMap<String, String>();
		tData1.put("listview_06_textview", "积分管理");
		groupData.add(tData1);
		// 第二分组
		Map<String, String> tData2 = new HashMap<String, String>();
		tData2.put("listview_06_textview", "账号管理");
		groupData.add(tData2);
	}
	
	/**
	 * 给二级分类赋值
	 */
	private void setChildData() {
		// The tag values JFDH, ZXZH and TCZH are the codes the child click listener compares
		// against.
		childData = new ArrayList<List<Map<String, String>>>();
		// 第一分组(JFDH:积分兑换)
		List<Map<String, String>> tData1 = new ArrayList<Map<String, String>>();
		Map<String, String> tData_1 = new HashMap<String, String>();
		tData_1.put("tag", "JFDH");
		tData_1.put("listview_07_textview", "积分兑换");
		tData1.add(tData_1);
		childData.add(tData1);
		// 第二分组(ZXZH:注销账号，TCZH：退出账号)
		List<Map<String, String>> tData2 = new ArrayList<Map<String, String>>();
		Map<String, String> tData_2 = new HashMap<String, String>();
		tData_2.put("tag", "ZXZH");
		tData_2.put("listview_07_textview", "注销账号");
		tData2.add(tData_2);
		Map<String, String> tData_3 = new HashMap<String, String>();
		tData_3.put("tag", "TCZH");
		tData_3.put("listview_07_textview", "退出账号");
		tData2.add(tData_3);
		childData.add(tData2);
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
			// Same token check as in LoginActivity: a reply containing "ERROR_CODE_" anywhere
			// counts as an error, while the other tokens must match the whole reply exactly.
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
		// True as soon as any network reports CONNECTED; a missing manager or network list counts
		// as offline.
		ConnectivityManager connectivity = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null) {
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
	 * 访问url地址返回String数据(Get)
	 */
	public String getHttpDataFormWeb(String url) {
		String html = "ERROR_CONN_TIMEOUT";
		// The two narrower exceptions extend IOException, so they are caught first, each mapped to
		// its own token.
		try {
			html = MyHttpClient.getContentByHttpGet(url);
		} catch (ClientProtocolException e) {
			html = "ERROR_PROTOCOL";
		} catch (UnsupportedEncodingException e) {
			html = "ERROR_ENCODING";
		} catch (IOException e) {
			html = "ERROR_IO";
		}
		return html;
	}
}

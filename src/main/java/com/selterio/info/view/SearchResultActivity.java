/*
 * Shows search results for a keyword taken from the launching intent, loading XML pages from a web
 * service and appending parsed items to a list with a "load more" footer. Worker threads never
 * touch views; they post Messages to MyHandler on the main thread. A what=2 message carries the
 * raw response to getWebDate, which parses it with a SearchResultXmlHandler that is given
 * mHandler; a what=1 message delivers an IndexListBean to append; a what=7 message reports a
 * favorite save. A context menu on each row saves the item to one serialized favorites file,
 * shares it, or opens its detail page.
 */
package com.selterio.info.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.selterio.info.R;
import com.selterio.info.bean.IndexListBean;
import com.selterio.info.bean.IndexListItemBean;
import com.selterio.info.util.AsyncImageLoader;
import com.selterio.info.util.FileUtils;
import com.selterio.info.util.MyHttpClient;
import com.selterio.info.xml.SearchResultXmlHandler;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.apache.http.client.ClientProtocolException;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * 检索结果列表
 * 
 */
public class SearchResultActivity extends Activity {

	private ListView listview;

	private ProgressBar searchResultLoading;

	private ProgressBar loadMoreLoading;

	private ListViewAdapter adapter;

	/**
	 * Used only in onCreate to hand a fresh list to the adapter, then set to null; the live rows
	 * are in adapter.listItems.
	 */
	List<IndexListItemBean> listItems;

	private AsyncImageLoader asyncImage;

	/**
	 * Created while the activity is being constructed on the main thread, so the no-arg Handler
	 * binds to the main looper and handleMessage can touch views.
	 */
	private MyHandler mHandler = new MyHandler(this);// 消息处理对象

	/**
	 * Read from the intent extras by initParam, which must run before getData(1) because the
	 * request URL encodes it.
	 */
	private String keyword;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_result);
		// 初始参数
		initParam();
		// 控制返回按钮
		returnBackButton();
		// 页面初始化项目
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(SearchResultActivity.this);
		asyncImage = new AsyncImageLoader(settings);
		searchResultLoading = (ProgressBar) findViewById(R.id.search_result_loading);
		// 获取更多
		View loadMoreView = getLayoutInflater().inflate(R.layout.loadmore_view_01, null);
		loadMoreLoading = (ProgressBar) loadMoreView.findViewById(R.id.loadmore_view_01_loadMoreLoading);
		// The footer fetches results older than the last row shown (addType 2). Its spinner is
		// hidden again by MyHandler case 1 or by any failure path.
		loadMoreView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadMoreLoading.setVisibility(ProgressBar.VISIBLE);
				getData(2);
			}
		});
		// 页面的list设置
		listview = (ListView) findViewById(R.id.search_result_list);
		if (listItems == null) {
			listItems = new ArrayList<IndexListItemBean>();
		}
		adapter = new ListViewAdapter(listItems);
		// The footer is added before setAdapter, which older Android versions require for
		// addFooterView.
		listview.addFooterView(loadMoreView);
		listview.setAdapter(adapter);
		listItems = null;
		// 获取检索数据
		getData(1);
		// listview设置监听
		initListViewOnItemClickListener();
		// listview设置长点击监听
		initListViewOnItemLongClickListener();
		// listview设置快捷菜单
		initListViewCreateContextMenuListener();
	}

	/**
	 * listview设置监听
	 */
	public void initListViewOnItemClickListener() {
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long rowid) {
				// parent.getAdapter() returns the footer-wrapping adapter rather than
				// ListViewAdapter. With no header rows, position still indexes the result list
				// directly.
				IndexListItemBean currItem = (IndexListItemBean) ((Adapter) parent.getAdapter()).getItem(position);
				intoInfoView(currItem);
			}
		});
	}

	/**
	 * listview设置长点击监听
	 */
	public void initListViewOnItemLongClickListener() {
		listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long rowid) {
				// Returning false leaves the long press unconsumed, so the context menu registered
				// below can open.
				return false;
			}
		});
	}

	/**
	 * listview设置快捷菜单
	 */
	public void initListViewCreateContextMenuListener() {
		listview.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				menu.setHeaderTitle("选项菜单");
				// The item ids 0, 1 and 2 are the cases switched on in mOnMenuItemClickListener.
				menu.add(0, 0, 0, "收藏").setOnMenuItemClickListener(mOnMenuItemClickListener);
				menu.add(0, 1, 1, "分享").setOnMenuItemClickListener(mOnMenuItemClickListener);
				menu.add(0, 2, 2, "详细信息").setOnMenuItemClickListener(mOnMenuItemClickListener);
			}
		});
	}

	/**
	 * 设置控件的点击事件监听器（用于所在ListView的快捷菜单）
	 */
	final MenuItem.OnMenuItemClickListener mOnMenuItemClickListener = new MenuItem.OnMenuItemClickListener() {
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			// The menu was built for a ListView row, so the menu info is an AdapterContextMenuInfo
			// whose position is the tapped row.
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

			// The row's parent is the ListView. Its adapter is read from there, so getItem goes
			// through the footer wrapper as in the click listener.
			ViewGroup listView = (ViewGroup) info.targetView.getParent();
			@SuppressWarnings("unchecked")
			Adapter listAdapter = ((AdapterView<Adapter>) listView).getAdapter();
			final IndexListItemBean currItem = (IndexListItemBean) listAdapter.getItem(info.position);

			switch (item.getItemId()) {
			case 0:// 收藏
				// File I/O runs off the main thread; saveFavoriteData reports back through a
				// what=7 message.
				Thread saveFavoriteDataThread = new Thread() {
					@Override
					public void run() {
						saveFavoriteData(currItem);
					}
				};
				saveFavoriteDataThread.start();
				break;
			case 1:// 分享
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain"); // 分享发送的数据类型
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, currItem.getTitle());
				StringBuilder sb = new StringBuilder();
				// The shared text is the title, a dash, the description, a label, an article link
				// ending in the item id, a space, and the share_info_text resource.
				sb.append(currItem.getTitle()).append("-").append(currItem.getDesc()).append("详情：") // 自己定义的内容
						.append("http://wap.newsapp.example/wap/waparticle!article.html2?id=").append(currItem.getId()).append(" ")
						.append(getResources().getText(R.string.share_info_text).toString());
				shareIntent.putExtra(Intent.EXTRA_TEXT, sb.toString());
				shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				SearchResultActivity.this.startActivity(Intent.createChooser(shareIntent, "分享"));
				break;
			case 2:// 详细信息
				intoInfoView(currItem);
				break;
			default:
				break;
			}
			// False means the click is not consumed, so the framework may still pass it on to
			// onContextItemSelected.
			return false;
		}
	};

	/**
	 * 收藏数据
	 * 
	 * @param currItem
	 */
	public synchronized void saveFavoriteData(IndexListItemBean currItem) {
		String dirpath = "21yod/info/favorite/";
		String filefixedname = "HOMEDATA100";
		boolean tag = true;
		IndexListBean indexList = loadFavoriteFileData(dirpath + filefixedname);
		// A null load is treated as no favorites yet, so a new one-item list with total 1 is
		// written.
		if (indexList == null) {
			indexList = new IndexListBean();
			List<IndexListItemBean> itemlists = new ArrayList<IndexListItemBean>();
			itemlists.add(currItem);
			indexList.setRefresh(false);
			indexList.setTotal(1);
			indexList.setIndexListItems(itemlists);
			FileUtils.saveObjectToFile(dirpath, filefixedname, indexList);
		} else {
			List<IndexListItemBean> itemlists = indexList.getIndexListItems();
			if (!favoriteIsExists(currItem.getId(), itemlists)) {
				itemlists.add(currItem);
				indexList.setTotal(itemlists.size());
				indexList.setIndexListItems(itemlists);
				FileUtils.saveObjectToFile(dirpath, filefixedname, indexList);
			} else {
				tag = false;
			}
		}
		// This runs on a worker thread, so the toast is left to MyHandler case 7.
		Message message = new Message();
		message.what = 7;
		Bundle bd = new Bundle();
		bd.putBoolean("tag", tag);
		message.setData(bd);
		mHandler.sendMessage(message);
	}

	/**
	 * 数据是否存在
	 * 
	 * @param id
	 * @param itemlists
	 */
	public boolean favoriteIsExists(String id, List<IndexListItemBean> itemlists) {
		// This is a linear scan by id. The id argument must be non-null because id.equals is
		// called on it.
		if (itemlists != null && itemlists.size() > 0) {
			for (int i = 0; i < itemlists.size(); i++) {
				IndexListItemBean itemTmp = itemlists.get(i);
				if (id.equals(itemTmp.getId())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 加载收藏文件
	 * 
	 * @param filename
	 */
	public IndexListBean loadFavoriteFileData(String filename) {
		// The cast expects the file to hold an IndexListBean as written by saveFavoriteData.
		return (IndexListBean) FileUtils.loadObjectInFile(filename);
	}

	/**
	 * 跳转至详细信息页面
	 * 
	 * @param currItem
	 */
	public void intoInfoView(IndexListItemBean currItem) {
		// 显示详细页面
		Intent intent = new Intent(SearchResultActivity.this, InfoActivity.class);
		intent.putExtra("currItem", currItem);
		startActivity(intent);
	}

	/**
	 * 获取新数据
	 * 
	 * @param addType：1、刷新；2、更多
	 */
	public void getData(final int addType) {
		// The connectivity check runs on the calling thread. When nothing is connected, both
		// spinners are hidden and no request is made.
		if (isConnectingToInternet()) {
			Thread getNewDataThread = new Thread() {
				public void run() {
					// Returns either the response body or one of the ERROR_ codes. Parsing happens
					// later on the main thread, in getWebDate via message 2.
					String httpstr = getTextDataFormWeb(addType);
					Message message = new Message();
					message.what = 2;
					Bundle bd = new Bundle();
					bd.putString("httpstr", httpstr);
					message.setData(bd);
					mHandler.sendMessage(message);
				}
			};
			getNewDataThread.start();
		} else {
			searchResultLoading.setVisibility(ProgressBar.GONE);
			loadMoreLoading.setVisibility(ProgressBar.GONE);
			showMakeText("无法连接，请检查网络是否可用!");
		}
	}

	/**
	 * 获取检索数据
	 */
	public String getTextDataFormWeb(int addType) {
		// The id is a cursor: "0" when the list is empty, the first row's id for a refresh, the
		// last row's id for more. Example: rows with ids 105 down to 90 and addType 2 give id=90
		// and o=1. The first load gives id=0 and o=0.
		String id = "0";
		if (adapter.listItems != null && adapter.listItems.size() > 0) {
			if (addType == 1) {// 刷新
				id = adapter.listItems.get(0).getId();
			} else if (addType == 2) {// 获取更多
				id = adapter.listItems.get(adapter.listItems.size() - 1).getId();
			}
		}
		String o = "0";
		if (addType == 2) {
			o = "1";
		}
		// Uri.encode escapes spaces and non-ASCII characters in the keyword so they survive in the
		// query string.
		return getHttpDataFormWeb("http://www.newsapp.example/android/index!androidsearch.html2?key=YOUR_API_KEY&id=" + id
				+ "&o=" + o + "&keyword=" + Uri.encode(keyword));
	}

	/**
	 * 初始参数
	 */
	public void initParam() {
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// Callers must start this activity with a "keyword" extra; getExtras() returns null when
		// the intent carries none.
		keyword = bundle.getString("keyword");
	}

	/**
	 * 控制返回按钮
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
	 * Wraps the list it is given and mutates it in place through addNewsItem. Callers must call
	 * notifyDataSetChanged afterwards, as MyHandler case 1 does.
	 */
	private class ListViewAdapter extends BaseAdapter {

		private List<IndexListItemBean> listItems;

		public ListViewAdapter(List<IndexListItemBean> listItems) {
			super();
			this.listItems = listItems;
		}

		@Override
		public int getCount() {
			return listItems.size();
		}

		@Override
		public Object getItem(int position) {
			return listItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row id is simply the position.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			// A recycled row view is reused, and only a missing one is inflated.
			if (view == null) {
				view = getLayoutInflater().inflate(R.layout.listview_01, null);
			}
			if (listItems != null) {
				TextView t1 = (TextView) view.findViewById(R.id.listview_01_text1);
				TextView t2 = (TextView) view.findViewById(R.id.listview_01_text2);
				TextView t3 = (TextView) view.findViewById(R.id.listview_01_text3);
				TextView t4 = (TextView) view.findViewById(R.id.listview_01_text4);
				t1.setText(listItems.get(position).getTitle().trim());
				t1.getPaint().setFakeBoldText(true);
				t2.setText(listItems.get(position).getDesc().toString().trim());
				t3.setText(listItems.get(position).getFrom().toString().trim());
				t4.setText(listItems.get(position).getDate().toString().trim());
				ImageView img1 = (ImageView) view.findViewById(R.id.listview_01_img1);
				String url = listItems.get(position).getImg().toString().trim();
				// The row's ImageView is tagged with its URL so the async callback can find the
				// view still showing that URL. If the row has been recycled for another item,
				// findViewWithTag finds no match and the bitmap is dropped.
				img1.setTag(url);
				if (url != null && !url.equals("")) {
					Bitmap bitmap = asyncImage.loadImg(url, new AsyncImageLoader.ImgCallback() {
						@Override
						public void refresh(Bitmap bitmap, String url) {
							ImageView imageViewByTag = (ImageView) listview.findViewWithTag(url);
							if (imageViewByTag != null && bitmap != null) {
								imageViewByTag.setImageBitmap(bitmap);
							}
						}
					});
					// A non-null return from loadImg is shown at once. Otherwise the placeholder
					// stays until the callback delivers the bitmap.
					if (bitmap != null) {
						img1.setImageBitmap(bitmap);
					} else {
						img1.setImageResource(R.drawable.default_01);
					}
				} else {
					img1.setImageResource(R.drawable.default_01);
				}
			}
			return view;
		}

		/**
		 * 加载新的数据项
		 * 
		 * @param listItem
		 * @param istop
		 */
		public void addNewsItem(IndexListItemBean listItem, boolean istop) {
			// Prepending a batch one item at a time reverses its order: [a, b] with istop=true
			// gives [b, a, …]. This file only calls it with istop=false.
			if (istop) {
				listItems.add(0, listItem);
			} else {
				listItems.add(listItem);
			}
		}

	}

	/**
	 * 加载数据项
	 * 
	 * @param listItems
	 */
	public void addDataItem(List<IndexListItemBean> listItems, boolean istop) {
		for (int i = 0; i < listItems.size(); i++) {
			IndexListItemBean listItem = listItems.get(i);
			adapter.addNewsItem(listItem, istop);
		}
	}

	/**
	 * 解析网络数据
	 */
	public void getWebDate(String httpstr) {
		// isConnection rejects null and the known error codes and shows their toasts itself, so
		// here only the spinners need hiding.
		if (isConnection(httpstr)) {
			SAXParserFactory saxParserFactory = null;
			XMLReader reader = null;
			try {
				saxParserFactory = SAXParserFactory.newInstance();
				saxParserFactory.setNamespaceAware(true);
				reader = saxParserFactory.newSAXParser().getXMLReader();
				// 禁止解析外部实体
				try {
					// These turn off resolving external entities. A parser that does not know a
					// feature throws SAXException, and it keeps its defaults.
					reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
					reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (SAXException e) {
					// 解析器不支持时保持默认设置
				}
				// The handler is given mHandler so parsed data comes back as a message. Case 1
				// expects an IndexListBean under "indexList". parse() runs synchronously on the
				// main thread because getWebDate is called from handleMessage.
				reader.setContentHandler(new SearchResultXmlHandler(mHandler));
				reader.parse(new InputSource(new StringReader(httpstr)));
			} catch (Exception e) {
				e.printStackTrace();
				searchResultLoading.setVisibility(ProgressBar.GONE);
				loadMoreLoading.setVisibility(ProgressBar.GONE);
				showMakeText("数据解析错误!");
			}
		} else {
			searchResultLoading.setVisibility(ProgressBar.GONE);
			loadMoreLoading.setVisibility(ProgressBar.GONE);
		}
	}

	/**
	 * 获取网络数据
	 */
	public String getHttpDataFormWeb(String url) {
		// Each caught exception maps to a code that isConnection matches exactly.
		String s = "ERROR_CONN_TIMEOUT";
		try {
			s = MyHttpClient.getContentByHttpGet(url);
		} catch (ClientProtocolException e) {
			s = "ERROR_PROTOCOL";
		} catch (UnsupportedEncodingException e) {
			s = "ERROR_ENCODING";
		} catch (IOException e) {
			s = "ERROR_IO";
		}
		return s;
	}

	/**
	 * 是否连接到网络
	 */
	public boolean isConnectingToInternet() {
		ConnectivityManager connectivity = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null) {
			// Any single network in the CONNECTED state counts as online.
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
	 * 是否能连接上服务器
	 */
	public boolean isConnection(String httpstr) {
		boolean istrue = false;
		if (httpstr != null) {
			// This is a substring match, so any response containing "ERROR_CODE_" anywhere is
			// treated as an error and shown in the toast.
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
				istrue = true;
			}
		}
		return istrue;
	}

	/**
	 * 消息提示
	 * 
	 * @param strText
	 */
	public void showMakeText(String strText) {
		Toast.makeText(getApplicationContext(), strText, Toast.LENGTH_LONG).show();
	}

	/**
	 * 自定义消息处理
	 * 
	 */
	private static class MyHandler extends Handler {
		/**
		 * A weak reference keeps queued messages from holding a finished activity. Messages that
		 * arrive after it has been collected are dropped.
		 */
		WeakReference<SearchResultActivity> mActivity;

		MyHandler(SearchResultActivity activity) {
			mActivity = new WeakReference<SearchResultActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			SearchResultActivity theActivity = mActivity.get();
			if (theActivity == null) {
				return;
			}
			switch (msg.what) {
			case 2:// 从web获取项目数据
				String httpstr = msg.getData().getString("httpstr");
				theActivity.getWebDate(httpstr);
				break;
			case 1:// 追加新闻项目
				// Items are always appended at the bottom, whether the request was a refresh or a
				// load more. Example: a batch of 10 items shows "已加载10条数据"; an empty batch shows
				// "没有新的数据". Both spinners are hidden in either case.
				IndexListBean indexList = (IndexListBean) msg.getData().getSerializable("indexList");
				List<IndexListItemBean> listItems = indexList.getIndexListItems();
				int count = listItems.size();
				if (count > 0) {
					theActivity.addDataItem(listItems, false);
					theActivity.adapter.notifyDataSetChanged();
					theActivity.showMakeText("已加载" + listItems.size() + "条数据");
				} else {
					theActivity.showMakeText("没有新的数据");
				}
				theActivity.searchResultLoading.setVisibility(ProgressBar.GONE);
				theActivity.loadMoreLoading.setVisibility(ProgressBar.GONE);
				break;
			case 7:// 收藏
				// True means a new favorite was written; false means the id was already in the
				// file.
				boolean tag = msg.getData().getBoolean("tag");
				if (tag) {
					theActivity.showMakeText("已添加到收藏夹");
				} else {
					theActivity.showMakeText("收藏夹已存在");
				}
				break;
			default:
				break;
			}
		}

	}

}

/*
 * Shows the products matching a search keyword taken from the launching intent, as a list whose
 * footer loads more results. getData fetches an XML string on a background thread and posts it as
 * message 2 to MyHandler, so getWebDate parses it on the main thread with a SAX reader and a
 * ProductXmlHandler given that same handler. Message 1 carries a ProductListBean under
 * "indexList", whose items are appended to the adapter's list before the toast and the spinners
 * are hidden. Every path that ends a request, whether success, no network, HTTP error or parse
 * error, hides both progress bars.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.selterio.info.R;
import com.selterio.info.bean.ProductBean;
import com.selterio.info.bean.ProductListBean;
import com.selterio.info.util.AsyncImageLoader;
import com.selterio.info.util.MyHttpClient;
import com.selterio.info.xml.ProductXmlHandler;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.apache.http.client.ClientProtocolException;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * 产品搜索
 * 
 */
public class SearchProductActivity extends Activity {
	/**
	 * Created with the activity, so its messages are handled on the main thread; it is shared by
	 * the fetch thread and the XML handler.
	 */
	private MyHandler mHandler = new MyHandler(this);
	/**
	 * Holds the list only until the adapter takes it in onCreate; it is set to null afterwards,
	 * and from then on the adapter's own list is the data.
	 */
	private List<ProductBean> listItems;
	private ListView listview;
	private ListViewAdapter adapter;
	private ProgressBar searchResultLoading;
	private ProgressBar loadMoreLoading;
	private String keyword;
	private AsyncImageLoader asyncImage;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_product);
		// Must run before getData, because the request URL embeds the keyword.
		initParam();
		// 设置标题栏后退按钮
		this.returnBackButton();
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(this);
		asyncImage = new AsyncImageLoader(settings);
		searchResultLoading = (ProgressBar) findViewById(R.id.search_product_loading);
		LayoutInflater loadMoreInflater = getLayoutInflater();
		View loadMoreView = loadMoreInflater.inflate(R.layout.loadmore_view_01,
				null);
		loadMoreLoading = (ProgressBar) loadMoreView
				.findViewById(R.id.loadmore_view_01_loadMoreLoading);
		// Tapping the footer shows its spinner and asks for the results after the last one shown
		// (type 2).
		loadMoreView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadMoreLoading.setVisibility(View.VISIBLE);
				getData(2);
			}
		});

		listview = (ListView) findViewById(R.id.search_product_list);

		if (listItems == null) {
			listItems = new ArrayList<ProductBean>();
		}

		adapter = new ListViewAdapter(listItems);
		// The footer is added before setAdapter, which older ListView versions require.
		listview.addFooterView(loadMoreView);
		listview.setAdapter(adapter);
		listItems = null;
		// 获取网络数据
		getData(1);
		// 产品内容项点击事件
		initListViewOnItemClickListener();
	}

	// 产品内容项点击事件
	public void initListViewOnItemClickListener() {
		// 產品內容項目點擊事件
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long rowid) {
				// Asks the parent for its adapter, which is the footer-wrapping one, so the
				// position is resolved against the list the ListView actually shows.
				ProductBean currItem = (ProductBean) ((Adapter) parent
						.getAdapter()).getItem(position);
				intoInfoView(currItem);
			}
		});
	}

	// 跳转到具体产品页面
	public void intoInfoView(ProductBean currItem) {
		Intent intent = new Intent(this, ProductActivity.class);
		intent.putExtra("navTitle", "搜索");
		intent.putExtra("currItem", currItem);
		startActivity(intent);
	}

	// 获取网络数据
	public void getData(final int addType) {
		// 判断网络状态
		if (isConnectingToInternet()) {
			// The network call runs off the main thread; only the raw response string crosses
			// back, as message 2.
			new Thread() {
				@Override
				public void run() {
					String httpstr = getTextDataFormWeb(addType);
					Message message = new Message();
					message.what = 2;
					Bundle bd = new Bundle();
					bd.putString("httpstr", httpstr);
					message.setData(bd);
					mHandler.sendMessage(message);
				}
			}.start();
		} else {
			// Without any connected network no thread is started, so both spinners are cleared
			// here.
			searchResultLoading.setVisibility(View.GONE);
			loadMoreLoading.setVisibility(View.GONE);
			showMakeText("无法连接，请检查网络是否可用!");
		}
	}

	public String getTextDataFormWeb(int addType) {
		// 通过http对象获取数据
		String id = "0";
		// Type 1 keys on the first item's id and type 2 on the last item's id; an empty list keeps
		// "0". For example, with ids [15, 12, 9], type 1 sends id=15&o=0 and type 2 sends
		// id=9&o=1.
		if (adapter.listItems != null && adapter.listItems.size() > 0) {
			if (addType == 1) {
				id = adapter.listItems.get(0).getId();
			} else if (addType == 2) {
				id = adapter.listItems.get(adapter.listItems.size() - 1)
						.getId();
			}
		}

		String o = "0";
		if (addType == 2) {
			o = "1";
		}

		// The keyword is percent-encoded, so spaces or Chinese text stay inside the single query
		// parameter.
		String uri = "http://www.products.example/android/index!androidsearchyp.html2?key=YOUR_API_KEY&id="
				+ id + "&o=" + o + "&keyword=" + Uri.encode(keyword);

		return getHttpDataFormWeb(uri);
	}

	// 初始化参数
	public void initParam() {
		Intent intent = getIntent();
		// Assumes the intent carries extras; a missing keyword leaves the field null.
		keyword = intent.getExtras().getString("keyword");
	}

	// 设置标题栏后退按钮
	public void returnBackButton() {
		Button returnbtn = (Button) findViewById(R.id.title_style_01_img1);
		returnbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	// 添加数据项
	public void addDataItem(List<ProductBean> listItems, boolean istop) {
		// Items are added one by one, then the list is told to redraw.
		for (int i = 0; i < listItems.size(); i++) {
			ProductBean listItem = listItems.get(i);
			adapter.addNewsItem(listItem, istop);
		}
		adapter.notifyDataSetChanged();
	}

	public void getWebDate(String httpstr) {
		// Error strings produced by getHttpDataFormWeb are caught here before any parsing is
		// tried.
		if (isConnection(httpstr)) {
			try {
				// 使用XmlReader来获取XML文档
				SAXParserFactory saxParserFactory = SAXParserFactory
						.newInstance();
				saxParserFactory.setNamespaceAware(true);
				XMLReader xmlReader = saxParserFactory.newSAXParser()
						.getXMLReader();
				// 生成自定义类的对象
				ProductXmlHandler xmlHandler = new ProductXmlHandler(mHandler);
				// 将自定义类注册为XMLReader的内容处理类
				xmlReader.setContentHandler(xmlHandler);
				// 从字符串中读入数据
				InputSource is = new InputSource(new StringReader(httpstr));
				// 解析这些数据
				xmlReader.parse(is);
			} catch (Exception e) {
				e.printStackTrace();
				searchResultLoading.setVisibility(View.GONE);
				loadMoreLoading.setVisibility(View.GONE);
				showMakeText("数据解析错误!");
			}
		} else {
			// isConnection has already shown the toast, or returned false silently for null, so
			// only the spinners are cleared here.
			searchResultLoading.setVisibility(View.GONE);
			loadMoreLoading.setVisibility(View.GONE);
		}
	}

	public String getHttpDataFormWeb(String uri) {
		// The starting value is overwritten by whatever the call returns; each checked exception
		// instead maps to a sentinel string that isConnection recognizes.
		String httpstr = "ERROR_CONN_TIMEOUT";
		try {
			// 通过http对象获取数据
			httpstr = MyHttpClient.getContentByHttpGet(uri);
		} catch (ClientProtocolException e) {
			httpstr = "ERROR_PROTOCOL";
		} catch (UnsupportedEncodingException e) {
			httpstr = "ERROR_ENCODING";
		} catch (IOException e) {
			httpstr = "ERROR_IO";
		}
		return httpstr;
	}

	// 判断当前是否存在网络
	public boolean isConnectingToInternet() {
		// Returns true as soon as any network reports CONNECTED; a null service or a null array
		// counts as offline.
		ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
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
	 * Returns true only for a non-null string that matches none of the error markers; each error
	 * case shows its own toast.
	 */
	public boolean isConnection(String httpstr) {
		boolean isConn = false;
		if (httpstr != null) {
			// A substring test, so any response containing "ERROR_CODE_" anywhere, body text
			// included, is treated as a failure.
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
				isConn = true;
			}
		}
		return isConn;
	}

	public void showMakeText(String strText) {
		Toast.makeText(getApplicationContext(), strText, Toast.LENGTH_LONG)
				.show();
	}

	/**
	 * Static and holding only a weak reference, so queued messages do not keep a finished activity
	 * alive; messages that arrive after it is collected are dropped.
	 */
	private static class MyHandler extends Handler {
		WeakReference<SearchProductActivity> mActivity;

		MyHandler(SearchProductActivity activity) {
			mActivity = new WeakReference<SearchProductActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			SearchProductActivity theActivity = mActivity.get();
			if (theActivity == null) {
				return;
			}
			switch (msg.what) {
			// 刷新内容
			case 1:
				// Parsed results are always appended at the bottom, so both the first page and
				// each load-more extend the list downward.
				ProductListBean indexList = (ProductListBean) msg.getData()
						.getSerializable("indexList");
				List<ProductBean> listItems = indexList.getProductListItems();
				int count = listItems.size();
				if (count > 0) {
					theActivity.addDataItem(listItems, false);
					theActivity.showMakeText("已加载" + listItems.size() + "条数据");
				} else {
					theActivity.showMakeText("没有新的数据");
				}
				theActivity.searchResultLoading.setVisibility(View.GONE);
				theActivity.loadMoreLoading.setVisibility(View.GONE);
				break;

			// 获取网络数据
			case 2:
				// Parsing runs here on the main thread, after the background fetch has finished.
				String httpstr = msg.getData().getString("httpstr");
				theActivity.getWebDate(httpstr);
				break;

			default:
				break;
			}

		}
	}

	/**
	 * Owns the list of shown products; additions go through addNewsItem and only appear after
	 * notifyDataSetChanged.
	 */
	private class ListViewAdapter extends BaseAdapter {
		private List<ProductBean> listItems;

		public ListViewAdapter(List<ProductBean> listItems) {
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
			// The row position doubles as the id, since the beans supply no numeric id here.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused, so every field below is reset for each position, the image
			// included.
			if (convertView == null) {
				LayoutInflater layoutInflater = getLayoutInflater();
				convertView = layoutInflater.inflate(R.layout.listview_05, null);
			}

			if (listItems != null) {
				TextView t1 = (TextView) convertView.findViewById(R.id.listview_05_text1);
				TextView t2 = (TextView) convertView.findViewById(R.id.listview_05_text2);
				RatingBar rb = (RatingBar) convertView.findViewById(R.id.listview_05_ratbar);
				TextView t4 = (TextView) convertView.findViewById(R.id.listview_05_text4);
				// The rating bar in this shared row layout is hidden for search results.
				rb.setVisibility(View.GONE);

				t1.setText(listItems.get(position).getName().trim());
				t1.getPaint().setFakeBoldText(true);
				t2.setText(listItems.get(position).getFit().toString().trim());
				t4.setText(listItems.get(position).getSpec().toString().trim());

				ImageView img1 = (ImageView) convertView.findViewById(R.id.listview_05_img1);
				String url = listItems.get(position).getImg().toString().trim();

				// Tagging the view with its URL lets the callback find the row later; if the row
				// has since been recycled for another URL, findViewWithTag misses it and the late
				// bitmap is dropped.
				img1.setTag(url);
				// 异步加载产品图片并设置图片
				if (url != null && !url.equals("")) {
					// A bitmap returned at once is shown at once; otherwise the placeholder stays
					// until the callback supplies the image.
					Bitmap bitmap = asyncImage.loadImg(url, new AsyncImageLoader.ImgCallback() {
						@Override
						public void refresh(Bitmap bitmap, String url) {
							ImageView img1 = (ImageView) listview
									.findViewWithTag(url);
							if (img1 != null && bitmap != null) {
								img1.setImageBitmap(bitmap);
							}

						}
					});

					if (bitmap != null) {
						img1.setImageBitmap(bitmap);
					} else {
						img1.setImageResource(R.drawable.default_01);// 如图片未在本地缓存则加载默认图片
					}
				} else {
					img1.setImageResource(R.drawable.default_01);
				}
			}
			return convertView;
		}

		/**
		 * Used only by addDataItem, which refreshes the list after the whole batch has been added.
		 */
		public void addNewsItem(ProductBean listItem, boolean istop) {
			if (istop) {
				listItems.add(0, listItem);
			} else {
				listItems.add(listItem);
			}
		}
	}
}

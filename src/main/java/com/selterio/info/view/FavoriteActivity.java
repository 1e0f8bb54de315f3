/*
 * Lists the user's saved articles, read from a serialized IndexListBean file, and lets each row be
 * opened, shared or deleted. onCreate gives the adapter an empty list, then fills it from the file
 * 200 ms later on the main thread through the handler. A tap or the details menu entry opens
 * InfoActivity. Deletion goes through a confirmation dialog, then a worker thread that rewrites
 * the file, then a what=1 message back to MyHandler that drops the row on the main thread. The
 * screen and every position lookup use the adapter's own list, not the listItems field.
 */
package com.selterio.info.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.selterio.info.R;
import com.selterio.info.bean.IndexListBean;
import com.selterio.info.bean.IndexListItemBean;
import com.selterio.info.util.FileUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class FavoriteActivity extends Activity {
	/**
	 * Starts as the same list object the adapter holds, but initFileData later points it at the
	 * list read from the file, after which the two are separate lists.
	 */
	List<IndexListItemBean> listItems;
	private ListView listview;
	private ListViewAdapter adapter;
	private ProgressBar favoriteLoading;
	/**
	 * Created by the field initializer, so it exists before onCreate posts the delayed load to it.
	 */
	private MyHandler handler = new MyHandler(this);
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_favorite);
		Button returnbtn	= (Button) this.findViewById(R.id.title_style_01_img1);
		returnbtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		TextView titlTv = (TextView) this.findViewById(R.id.title_style_01_text);
		titlTv.setText("收藏夹");
		favoriteLoading = (ProgressBar) this.findViewById(R.id.favorite_Loading);
		listview = (ListView)this.findViewById(R.id.favorite_listview);
		
		if(listItems==null){
			listItems = new ArrayList<IndexListItemBean>();
		} 
		adapter = new ListViewAdapter(listItems);	
		listview.setAdapter(adapter);
		initFileData();
		initListViewOnItemClickListener();
		initListViewOnItemLongClickListener();
		initListViewCreateContextMenuListener();
	}
	public void initListViewOnItemClickListener(){
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long rowid) { 
				IndexListItemBean currItem = (IndexListItemBean) parent.getAdapter().getItem(position);
				intoInfoView(currItem); 
			} 
        });
	}
	public void initListViewOnItemLongClickListener(){
		listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long rowid) {
				// Returning false leaves the long press unconsumed, so the list goes on to open
				// the context menu registered below.
				return false;
			}
		});

	}
	public void initListViewCreateContextMenuListener(){
		listview.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {  
           @Override  
           public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo arg2) {  
               menu.setHeaderTitle("选项菜单");  
               // The item ids 0, 1 and 2 set here are the cases switched on in
               // mOnMenuItemClickListener.
               menu.add(0, 0, 0, "删除")
               .setOnMenuItemClickListener(mOnMenuItemClickListener);  
               menu.add(0, 1, 1, "分享") 
               .setOnMenuItemClickListener(mOnMenuItemClickListener);  
               menu.add(0, 2, 2, "详细信息") 
               .setOnMenuItemClickListener(mOnMenuItemClickListener);  
           }  
		}); 
	}
	final MenuItem.OnMenuItemClickListener mOnMenuItemClickListener = new MenuItem.OnMenuItemClickListener() {  
        @Override  
        public boolean onMenuItemClick(MenuItem item) {
        	// The menu info belongs to the long-pressed row: its position indexes the adapter
        	// list, and its target view's parent is the ListView, whose adapter yields the bean.
        	AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        	int index = menuInfo.position;
        	AdapterView<?> adapter = (AdapterView<?>)menuInfo.targetView.getParent();
    		IndexListItemBean currItem = (IndexListItemBean) adapter.getAdapter().getItem(index);
        	switch (item.getItemId()) {  
	            case 0: {
	            	// Here deletion only asks for confirmation; the removal itself runs from the
	            	// dialog's positive button.
	            	FavoriteActivity.this.dialog(index);
	            }
	            	break; 
	            case 1: {
	            	Intent intent = new Intent(Intent.ACTION_SEND);
	        		intent.setType("text/plain");
	        		intent.putExtra(Intent.EXTRA_SUBJECT, currItem.getTitle());
	        		// The body is the title, a dash, the description, then a detail link built
	        		// from the item's id and the share text resource.
	        		intent.putExtra(Intent.EXTRA_TEXT,currItem.getTitle()+"-"+currItem.getDesc()+"详情：http://wap.newsapp.example/wap/waparticle!article.html2?id="+currItem.getId()+" "+getResources().getText(R.string.share_info_text).toString());
	        		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        		startActivity(Intent.createChooser(intent, "分享"));
	            }
	        		break;
	            case 2: {
	            	FavoriteActivity.this.intoInfoView(currItem);
	  
	            }
	            	break;
         }
         // Returning false leaves the click unconsumed, so the framework may still pass it on to
         // the activity's own context-item handling.
         return false; 
        }
    };
	/**
	 * index is the row's position in the adapter list when the menu opened; it is captured for the
	 * worker thread and later carried in the handler message.
	 */
	private void dialog(final int index) {
		AlertDialog.Builder builder = new AlertDialog.Builder(FavoriteActivity.this);  
		builder.setMessage("确认删除吗？");  
       	builder.setTitle("提示");
       	builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {  
       	    @Override  
       	    public void onClick(DialogInterface dialog, int which) { 
       	    	// File read and write happen off the main thread; the row's removal and the screen
       	    	// refresh come back through handler message 1.
       	    	new Thread() {
					@Override
					public void run() {
						removeOneItem(index);
					}
				}.start();       	    	
       	    	dialog.dismiss(); 
       	    }  
       	});  

       	builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {  
       	    @Override  
       	    public void onClick(DialogInterface dialog, int which) {  
       	        dialog.dismiss();  
       	    }  
       	});  
       	AlertDialog dialog = builder.create();
		dialog.show();
	}
	public void removeOneItem(int position){
		//删除文件中数据(按id删除，而不是按index)
		String rid = this.adapter.listItems.get(position).getId();
		String path = "21yod/info/favorite/";
		String filename = "HOMEDATA100";
		// The file is reloaded rather than reusing the shown list, and the changed bean is written
		// back whole.
		IndexListBean indexlist = this.loadFavoriteFileData(path + filename);
		this.saveFavoriteFileData(path, filename, indexlist, rid);
		//通知界面删除前端并刷新(在主线程)
		Message message = new Message();
		// what=1 tells MyHandler to remove the row at arg1 from the adapter list and refresh the
		// view.
		message.what=1;
		message.arg1=position;
		handler.sendMessage(message);
	}
	public IndexListBean loadFavoriteFileData(final String filename) {  
		return (IndexListBean) FileUtils.loadObjectInFile(filename);
	}
	/**
	 * Entries whose id equals id are removed from the loaded list, then the whole bean is saved
	 * again; with a null bean or a null item list nothing is written.
	 */
	public void saveFavoriteFileData(final String path, final String filename, final IndexListBean indexlist, final String id) {
		if(indexlist!=null){
			List<IndexListItemBean> listitems = indexlist.getIndexListItems();
			if(listitems!=null){
				for(int i=0;i<listitems.size();i++){
					IndexListItemBean currItem = listitems.get(i);
					if(currItem.getId().equals(id)){
						listitems.remove(i);
					}
				}
				//将list对象作为缓存写入文件
				FileUtils.saveObjectToFile(path, filename, indexlist); 
			}
		} 
	}
	public void initFileData(){
		// The load runs as a Runnable on the handler, so it executes on the main thread after a
		// 200 ms delay, and the file is read there rather than on a worker.
		handler.postDelayed(new Runnable() { 
        	public void run() {                
        		String path = "21yod/info/favorite/";
        		String filename = "HOMEDATA100";
        		IndexListBean list = FavoriteActivity.this.loadFavoriteFileData(path + filename);
        		if(list!=null){
        			listItems 	= list.getIndexListItems();
        			for(int i=0;i<listItems.size();i++){
        				IndexListItemBean listItem = listItems.get(i);
                		// Each item is inserted at index 0 of the adapter's list, so the display
                		// order is the reverse of the file's: A, B, C is shown as C, B, A.
                		adapter.addNewsItem(listItem, true);
        			}
        			adapter.notifyDataSetChanged();
        			favoriteLoading.setVisibility(View.GONE);
        		}else{
        			// With no file, the spinner is hidden and a toast is shown.
        			favoriteLoading.setVisibility(View.GONE);
        			FavoriteActivity.this.showMakeText("你没有收藏文章");
        		}
						
        	} 
	    }, 200);
	}
	public void intoInfoView(IndexListItemBean currItem){
		Intent intent = new Intent(FavoriteActivity.this, InfoActivity.class);
		// InfoActivity receives the fixed index 100, the screen title and the bean itself, which
		// putExtra accepts only because the bean is Serializable or Parcelable.
		intent.putExtra("currIndex",100);
		intent.putExtra("navTitle","收藏夹");
		intent.putExtra("currItem", currItem);
		startActivity(intent);
	}
	public void showMakeText(String strText){
		Toast.makeText(getApplicationContext(),strText,Toast.LENGTH_LONG).show();
	}
	/*
	 * 
	 * listview adapter
	 * 
	 */
	private class ListViewAdapter extends BaseAdapter {	
		/**
		 * This is the same object passed in by onCreate; additions and removals here are what
		 * getCount and getView see after notifyDataSetChanged.
		 */
		private List<IndexListItemBean> listItems;
		
		public ListViewAdapter(List<IndexListItemBean> listItems)
		{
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
			// The row id is just the position, so rowid gives no stable identity; the listeners
			// look items up through getItem instead.
			return position;
		}
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			if (view == null) {
				// A recycled row is reused as is, and only its two texts are overwritten.
				view = getLayoutInflater().inflate(R.layout.listview_04, null);

			}
			if(listItems!=null){
				TextView t1 = (TextView) view.findViewById(R.id.listview_04_text1); //标题
				TextView t2 = (TextView) view.findViewById(R.id.listview_04_text2); //描述
				
				t1.setText(listItems.get(position).getTitle().trim());
				t1.getPaint().setFakeBoldText(true);   
				t2.setText(listItems.get(position).getDesc().toString().trim());
			}
			return view;
		}
		public void addNewsItem(IndexListItemBean listItem,boolean istop){
			if(istop){
				listItems.add(0,listItem);
			}else{
				listItems.add(listItem);
			}
		}
		public void removeOneData(int position){
			listItems.remove(position);
		}
	}
    /**
     * Holds the activity through a WeakReference so a queued message does not keep it alive;
     * messages that arrive after it is collected are dropped.
     */
    private static class MyHandler extends Handler {
		WeakReference<FavoriteActivity> mActivity;

		MyHandler(FavoriteActivity activity) {
		     mActivity = new WeakReference<FavoriteActivity>(activity);
		}

		public void handleMessage(Message msg) {
			FavoriteActivity theActivity = mActivity.get();
			if (theActivity == null) {
				return;
			}
			switch (msg.what) {
				case 1:
					// arg1 is the position sent by removeOneItem.
					theActivity.adapter.removeOneData(msg.arg1);
					theActivity.adapter.notifyDataSetChanged();
					theActivity.showMakeText("已从收藏夹中移除"); 
					break;
			}
		 }
    }
}

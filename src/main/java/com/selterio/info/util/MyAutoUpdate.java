/*
 * Checks a server for a newer build of the running app and, if the user agrees, downloads it and
 * hands it to the system installer. check() tests connectivity, fetches a
 * "code||name||length||desc" string into httpstr on a background thread, and signals handler.
 * handleMessage then runs doUpdate on the thread that built this object; doUpdate parses the
 * string, compares version codes and may show showUpdateDialog. Confirming starts myThread, which
 * streams the package to a temp file with progress in mdialog. The package is installed only if
 * its package name and signatures match the running app, and is deleted otherwise or on cancel.
 */
package com.selterio.info.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;

/**
 * 自动更新工具类
 */
@SuppressLint("HandlerLeak")
public class MyAutoUpdate {
	
	private Activity activity = null;
	/**
	 * Filled by getCurrentVersion in the constructor. It stays 0 if the package lookup fails, in
	 * which case any server code above 0 counts as newer.
	 */
	private int versionCode = 0;
	private String versionName = "";
	private String httpstr = "";
	
	private int newVersionCode = 0;
	private String newVersionName = "";
	private String newVersionDesc = "";
	/**
	 * Expected size in bytes, taken from the third field of the server string and used only to
	 * size the progress bar.
	 */
	private int newVersionLength = 0;
	
	// 获取更新信息的页面
	private String pageApkUrl = "update/info/";
	private String pageInfoUrl = "update.jsp?key=YOUR_UPDATE_KEY";
	private ProgressDialog checkpd, mdialog;

	/**
	 * Absolute path of the latest temp file, kept so delFile can remove it after the download
	 * thread finishes.
	 */
	private String currentTempFilePath = "";
	
	/**
	 * When false the check runs quietly, with no spinner and no toasts, though an available update
	 * still shows its dialog.
	 */
	private boolean showTips;

	public MyAutoUpdate(Activity activity, boolean showTips) {
		this.activity = activity;
		this.showTips = showTips;
		this.getCurrentVersion();
	}

	/** 获取当前本地apk的版本号 */
    public void getCurrentVersion() {
        PackageManager packageManager = this.activity.getPackageManager();
        PackageInfo packInfo;
		try {
			packInfo = packageManager.getPackageInfo(activity.getPackageName(), 0);
			this.versionCode = packInfo.versionCode;
			this.versionName = packInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}  
    }

    /** 检测更新  */
    public void check() {
		//判断是否连接了互联网
		if(!isConnectingToInternet(activity)) {
			if (showTips) {
				Toast.makeText(activity.getApplicationContext(), "无法连接，请检查网络是否可用!", Toast.LENGTH_SHORT).show();
			}
		}else{
			// The dialog is created even when it is not shown, because doUpdate cancels it
			// unconditionally.
			this.showDialogToCheck();
			// 启动线程获取版本信息
			new Thread() {  
				public void run() {
					httpstr = getHttpDataFormWeb("http://update-host.example/android/" + pageInfoUrl);
					// httpstr is written on this thread and read by doUpdate only after the
					// message is delivered.
					handler.sendMessage(handler.obtainMessage());
				}  
		  	}.start(); 
		}
  	}

    /** 显示检测更新的等待窗口  */
  	public void showDialogToCheck() {
		checkpd = new ProgressDialog(this.activity);
		checkpd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		checkpd.setTitle("检测新版本");
		checkpd.setIndeterminate(false);
		checkpd.setMessage("正在检测，请稍等...");
		if(showTips){
			checkpd.show();	
		}
	}

  	/**  执行更新  */
 	public void doUpdate(){		
		checkpd.cancel();
		checkpd.dismiss();
		//检测是否获取到更新信息
		if(!isConnection(httpstr)){
			if (showTips) {
				Toast.makeText(activity.getApplicationContext(), "无法连接服务器", Toast.LENGTH_SHORT).show();
			}
		}else{	
			//判断是否为新版本
			if(isNewVersionCode(httpstr)){
				showUpdateDialog();
			}else {
				if (showTips) {
					Toast.makeText(activity.getApplicationContext(), "你的版本是最新的", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

 	/** 检查网络连接  */
 	public boolean isConnectingToInternet(Context context) {
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null) {
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					// Any one connected network counts; whether the update server is reachable is
					// not tested here.
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		}
		return false;
	}

    /** 从Web获取更新信息  */
    public String getHttpDataFormWeb(String url){
    	// This value is what the caller gets when a ClientProtocolException is thrown.
    	String result = "ERROR_CONN_TIMEOUT";
    	try {
			// The catches run from subclass to superclass: ClientProtocolException and
			// UnsupportedEncodingException both extend IOException, so catching IOException first
			// would not compile.
			result = MyHttpClient.getContentByHttpGet(url);
		} catch (ClientProtocolException e) {
		} catch (UnsupportedEncodingException e) {
			result = "ERROR_ENCODING";
		} catch (IOException e) {
			result = "ERROR_IO";
		}
		return result;
    }

    /** 判断http返回的数据（须为四项版本信息）  */
    public boolean isConnection(String httpstr){
    	// Matches both the codes set by getHttpDataFormWeb and the "ERROR_CODE_<status>" strings
    	// returned by MyHttpClient.
    	if(httpstr == null || httpstr.indexOf("ERROR_") !=-1){
    		return false;
    	}
    	try {
    		// Fewer than four fields throws ArrayIndexOutOfBoundsException, and a non-numeric code
    		// or length throws NumberFormatException. Both are RuntimeExceptions and are caught
    		// below.
    		getNewVersion(httpstr);
    	} catch (RuntimeException e) {
    		return false;
    	}
		return true;
    } 

    /** 判断是否为新版本  */
    public boolean isNewVersionCode(String httpstr){
    	getNewVersion(httpstr);
		return (newVersionCode > versionCode);
    }

    /** 获取服务器上版本信息 */
    public void getNewVersion(String httpstr){
    	// Example: "12||1.2.0||2048000||Bug fixes" sets code 12, name "1.2.0", length 2048000 and
    	// description "Bug fixes". Any fields after the fourth are ignored.
    	String[] version = httpstr.split("\\|\\|");
    	this.newVersionCode = Integer.parseInt(version[0]);
    	this.newVersionName = version[1];
    	this.newVersionLength = Integer.parseInt(version[2]);
    	this.newVersionDesc = version[3];
    }

    /** 提示有新版，是否要更新  */
    public void showUpdateDialog(){
    	// The text goes through Html.fromHtml, so the description may carry tags such as the <br/>
    	// used here.
    	new AlertDialog.Builder(activity).setTitle("检测到新版本").setMessage(
    			Html.fromHtml(
    			"当前版本：" + versionName + "<br/>更新版本：" + newVersionName + "<br/>" + newVersionDesc))
    				.setPositiveButton("现在更新", new DialogInterface.OnClickListener() {
    		
    					public void onClick(DialogInterface dialog, int which) {
    						showWaitDialog();
    						downloadTheFile();
    					}
    				})
    				.setNegativeButton("下次再说", new DialogInterface.OnClickListener() {
    		
    					public void onClick(DialogInterface dialog, int which) {
    						dialog.cancel();
    					}
    		
    				}).show();
    }

    /**
     * Created once with this object. A Thread can be started only once, so each MyAutoUpdate runs
     * at most one download.
     */
    private MyThread myThread = new MyThread();	
    /** 启动新线程执行下载主程序  */
    private void downloadTheFile() {
		this.myThread.start();
    }
    
    /**
     * Created in a field initializer, so it binds to the looper of the thread that constructs this
     * object, and doUpdate runs there.
     */
    Handler handler = new Handler(){ 
		public void handleMessage(Message msg) {  
		    super.handleMessage(msg);
		    doUpdate();
		}			
	};
    
    public void showWaitDialog(){
    	this.mdialog = new ProgressDialog(activity);		
		this.mdialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		this.mdialog.setTitle("正在下载，请稍候...");
		this.mdialog.setMessage("下载进度");
		// The bar counts kilobytes to match writeToTempFile; 2,048,000 bytes gives a maximum of
		// 2,000.
		this.mdialog.setMax(this.newVersionLength/1024);
		this.mdialog.setProgress(0);
		this.mdialog.setIndeterminate(false);
		this.mdialog.setCancelable(true);
		
		this.mdialog.setButton("取消", new DialogInterface.OnClickListener(){ 

			public void onClick(DialogInterface dialog, int i) {
				// Only sets the flag. The download thread notices it after its next 1 KB chunk,
				// and run then deletes the partial file.
				if(myThread != null && myThread.isAlive()) {
					myThread.setStopThread(true);
				}
				mdialog.cancel();
				mdialog.dismiss();
			} 
			
		}); 
		
		this.mdialog.show();
	}

    /** 从Web获取要下载的文件流  */
    public InputStream getFileFromUrl(String url){
    	InputStream is = null;

    	try {
			HttpGet httpRequest = new HttpGet(url);
			httpRequest.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
			httpRequest.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 5000);
			HttpClient httpClient = new DefaultHttpClient();	

			HttpResponse response = httpClient.execute(httpRequest);
			HttpEntity entity = response.getEntity();
			is = entity.getContent();
		} catch (Exception e) {
			e.printStackTrace();
		}
    	
    	// Returns the body stream without checking the status code. Any exception leaves it null,
    	// which makes the first read in writeToTempFile throw, so the download ends with no file.
    	return is;
    }

    /** 把更新的文件保存到临时文件，并晒新下载的进度  */
    public File writeToTempFile(InputStream is, String prefix, String suffix){
		File myTempFile = null;
		if(myThread.threadIsStop()){
			return myTempFile;
		}
		FileOutputStream fos = null;
		try {
			// createTempFile adds a generated part to the prefix, so the actual path is recorded
			// for delFile.
			myTempFile = File.createTempFile(prefix, suffix);
			currentTempFilePath = myTempFile.getAbsolutePath();
			fos = new FileOutputStream(myTempFile);
			int countlength = 0;
			int tmp = 0;
			byte bur[] = new byte[1024];
			while(true){
				tmp = is.read(bur);
				if(tmp == -1){
					break;
				}
				fos.write(bur, 0, tmp);
				countlength += tmp;
				// Progress is in kilobytes; after 5,120 bytes the bar shows 5.
				mdialog.setProgress(countlength/1024);
				if(myThread.threadIsStop()){
				    fos.close();
				    is.close();
				    // The partial file is left on disk here; MyThread.run deletes it through
				    // delFile because stop is set.
				    myTempFile = null;
				    break;
				}
			}
			fos.close();
			is.close();
		}  catch (Exception e) {
			e.printStackTrace();
			// A failed or missing stream ends up here, and the partial file is deleted so that no
			// half-finished download is installed.
			if (myTempFile != null) {
				myTempFile.delete();
			}
			myTempFile = null;
		} finally {
			// Repeats the closes in case the try block threw before reaching them; errors from
			// closing are ignored.
			try {
				if (fos != null) {
					fos.close();
				}
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
			}
		}
		return myTempFile;
	}
    
    /** 安装apk文件  */
    private void openFile(File f){
      Intent intent = new Intent();
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      intent.setAction(Intent.ACTION_VIEW);
      String type = "application/vnd.android.package-archive";
      // 临时文件在应用私有目录中，安装程序须能读取它
      f.setReadable(true, false);
      intent.setDataAndType(Uri.fromFile(f),type);
      activity.startActivity(intent);
    }
    
    /** 校验安装包与当前应用的包名及签名是否一致  */
    private boolean isSameSignature(File f) {
    	PackageManager pm = activity.getPackageManager();
    	try {
    		PackageInfo archive = pm.getPackageArchiveInfo(f.getAbsolutePath(), PackageManager.GET_SIGNATURES);
    		PackageInfo current = pm.getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
    		// Returns false when the archive cannot be parsed or either side has no signatures, so
    		// an unreadable download is never installed.
    		if (archive == null || archive.signatures == null || archive.signatures.length == 0
    				|| current.signatures == null || current.signatures.length == 0) {
    			return false;
    		}
    		if (!activity.getPackageName().equals(archive.packageName)) {
    			return false;
    		}
    		// Arrays.equals compares the signature arrays element by element in order, so count
    		// and order must both match.
    		return Arrays.equals(archive.signatures, current.signatures);
    	} catch (PackageManager.NameNotFoundException e) {
    		e.printStackTrace();
    		return false;
    	}
    }
    
    /**  删除临时文件 */
    public void delFile() {
		File tmpFile = new File(currentTempFilePath);
		if(tmpFile.exists()) {
			tmpFile.delete();
		}
	}
    
    /** 下载线程  */
    private class MyThread extends Thread {
    	/**
    	 * volatile so the flag set by the cancel button on the UI thread is seen by this thread.
    	 */
    	private volatile boolean stop = false;
		public boolean threadIsStop() {
			return stop;
		}
		public void setStopThread(boolean stop) {
			this.stop = stop;
		}
    	public void run() {
    		String tempFileName = "sampleco_" + newVersionName;
    		String ext= ".apk";
    		File tmpfile = writeToTempFile(getFileFromUrl("http://update-host.example/android/" + pageApkUrl + tempFileName + ext), tempFileName, ext);
    		// The dialog closes whether the download finished, failed or was cancelled.
    		mdialog.cancel();
    		mdialog.dismiss();
    		if(!stop && tmpfile != null){
    			// A package that fails the name or signature check is deleted instead of being
    			// offered for install.
    			if (isSameSignature(tmpfile)) {
    				openFile(tmpfile);
    			} else {
    				delFile();
    			}
    		}
    		// Covers cancellation during the copy loop, where writeToTempFile returned null but
    		// left the file on disk.
    		if(stop) {
				delFile();
			}
    	}
	}
}

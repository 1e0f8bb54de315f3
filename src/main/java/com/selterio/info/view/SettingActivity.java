/*
 * A preference screen built from R.xml.activity_setting, with the activity listening for clicks
 * and changes on five preferences. Changes to the two checkboxes are accepted and stored by the
 * preference framework. The three "clear" entries open a confirmation dialog whose OK button
 * deletes files (the internal files directory, the cached pictures, or the favorites file) and
 * then disables that entry until the screen is created again.
 */
package com.selterio.info.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.selterio.info.R;
import com.selterio.info.util.FileUtils;

import java.io.File;

/**
 * 系统设置
 * 
 */
public class SettingActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

	/**
	 * These keys must exist in the XML; otherwise findPreference returns null and registering the
	 * listeners in onCreate throws.
	 */
	private CheckBoxPreference softUpdate;// 软件更新
	private CheckBoxPreference imageView;// 图片显示
	private Preference clearDefault;// 默认清除
	private Preference clearImage;// 图片清除
	private Preference clearFavorite;// 收藏夹清除

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 添加PreferenceView布局文件
		addPreferencesFromResource(R.xml.activity_setting);
		softUpdate = (CheckBoxPreference) findPreference("setting_soft_update");
		imageView = (CheckBoxPreference) findPreference("setting_image_view");
		clearDefault = findPreference("setting_clear_default");
		clearImage = findPreference("setting_clear_image");
		clearFavorite = findPreference("setting_clear_favorite");

		// 软件监听
		softUpdate.setOnPreferenceClickListener(this);
		softUpdate.setOnPreferenceChangeListener(this);
		imageView.setOnPreferenceClickListener(this);
		imageView.setOnPreferenceChangeListener(this);
		clearDefault.setOnPreferenceClickListener(this);
		clearDefault.setOnPreferenceChangeListener(this);
		clearImage.setOnPreferenceClickListener(this);
		clearImage.setOnPreferenceChangeListener(this);
		clearFavorite.setOnPreferenceClickListener(this);
		clearFavorite.setOnPreferenceChangeListener(this);

	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Returning true lets the framework save the new value. Any key not listed here is
		// rejected with false.
		String perkey = preference.getKey();
		if (perkey.equals("setting_soft_update")) {
			return true;
		} else if (perkey.equals("setting_image_view")) {
			return true;
		} else if (perkey.equals("setting_clear_default")) {
			return true;
		} else if (perkey.equals("setting_clear_image")) {
			return true;
		} else if (perkey.equals("setting_clear_favorite")) {
			return true;
		}
		return false;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		String perkey = preference.getKey();
		if (perkey.equals("setting_soft_update")) {
		} else if (perkey.equals("setting_image_view")) {
		} else if (perkey.equals("setting_clear_default")) {
			// An empty message makes the dialog text read "是否删除数据".
			showDialog(0, "");
		} else if (perkey.equals("setting_clear_image")) {
			showDialog(1, "缓存图片");
		} else if (perkey.equals("setting_clear_favorite")) {
			showDialog(2, "收藏夹");
		}
		// Returning true marks the click as handled for every key.
		return true;
	}

	/**
	 * 显示消息对话框
	 * 
	 * @param index
	 * @param message
	 */
	public void showDialog(int index, String message) {
		// The index is copied into a final local so the anonymous click listener can read it.
		final int findex = index;
		new AlertDialog.Builder(this).setTitle("清除操作").setMessage("是否删除" + message + "数据").setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (findex) {
				case 0:
					deleteDefaultFile();
					clearDefault.setEnabled(false);
					break;
				case 1:
					deleteImage();
					clearImage.setEnabled(false);
					break;
				case 2:
					deleteFavorite();
					clearFavorite.setEnabled(false);
					break;
				}
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		}).show();
	}

	/**
	 * 删除默认文件
	 */
	public void deleteDefaultFile() {
		// 删除内部存储空间文件
		File filepage = new File("/data/data/" + this.getPackageName().toString() + "/files");
		deleteAllFile(filepage);
	}

	/**
	 * 删除收藏夹
	 */
	public void deleteFavorite() {
		// 删除sd卡存储空间文件
		File file = new File(FileUtils.getSDPATH() + "21yod/info/" + "favorite/" + "HOMEDATA100");
		if (file.exists()) {
			file.delete();
		}
	}

	/**
	 * 删除图片
	 */
	public void deleteImage() {
		// 删除sd卡存储空间文件
		File filepage = new File(FileUtils.getSDPATH() + "21yod/info/" + "/picdata");
		deleteAllFile(filepage);
	}

	/**
	 * 删除目录下的所有文件
	 * 
	 * @param filepage
	 */
	public void deleteAllFile(File filepage) {
		// Not recursive: subdirectories and the directory itself are kept. listFiles() returns
		// null when the path is not a directory or cannot be read, and that case is skipped.
		if (filepage.exists()) {
			File[] fileList = filepage.listFiles();
			if (fileList == null || fileList.length <= 0) {
				return;
			}
			for (int i = 0; i < fileList.length; i++) {
				File file = fileList[i];
				if (file.isFile()) {
					file.delete();
				}
			}
		}
	}

}

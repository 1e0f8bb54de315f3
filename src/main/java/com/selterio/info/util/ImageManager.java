/*
 * Keeps a two-level image cache keyed by URL: a caller-supplied map of soft references in memory,
 * backed by files under SAVE_PATH on external storage. getImgFromCache checks memory first, then
 * reads the disk file and puts it back into memory. getBitMapFromUrl fetches a fresh copy over
 * HTTP. writePic2SDCard first prunes the directory with removeCache and then stores the image as
 * PNG, under a name derived from the URL by MD5Util.strToMD5. Because the map is shared, entries
 * added here are visible to the caller.
 */
package com.selterio.info.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.StatFs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;

/**
 * 图片的管理类(缓存与下载)
 */
public class ImageManager {

    private Map<String, SoftReference<Bitmap>> imgCache;
    private String SAVE_PATH;
    // 1MB = 1*1024*1024Byte
    private final int MB = (1024 * 1024);
    /**
     * CACHE_SIZE is in bytes (20 × 1,048,576 = 20,971,520). FREE_SD_SPACE_NEEDED_TO_CACHE is
     * compared with freeSpaceOnSd, so it is read in megabytes.
     */
    private final int CACHE_SIZE = 20 * MB;
    private final int FREE_SD_SPACE_NEEDED_TO_CACHE = 10 * 10;

    public ImageManager(Map<String, SoftReference<Bitmap>> imgCache, String dirName) {
        this.imgCache = imgCache;
        this.SAVE_PATH = "21yod/info/" + dirName;
    }

    /**
     * 从网络上根据URL地址下载图片
     */
    public Bitmap getBitMapFromUrl(String imgUrl) {
        Bitmap bitmap = null;
        // Each call builds its own client and shuts it down in finally, so no connection outlives
        // the download.
        HttpClient httpClient = new DefaultHttpClient();
        try {
            HttpGet httpRequest = new HttpGet(imgUrl);
            httpRequest.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
            httpRequest.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 5000);

            HttpResponse response = httpClient  
                    .execute(httpRequest);
            HttpEntity entity = response.getEntity();
            // Buffering reads the whole response into memory before decoding. Any exception, such
            // as a bad URL or a timeout, leaves bitmap null, and a body BitmapFactory cannot
            // decode also yields null.
            BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
            InputStream instream = bufHttpEntity.getContent();
            bitmap = BitmapFactory.decodeStream(instream);
        } catch (Exception e) {
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
        return bitmap;
    } 

    /**
     * 从SD卡上根据URL地址加载图片
     */
    private Bitmap getBitMapFromSDCard(String imgUrl) throws Exception {
        Bitmap bitmap = null;
        // The same URL always gives the same file name, so this lookup finds what writePic2SDCard
        // stored.
        String fileName = MD5Util.strToMD5(imgUrl);
        FileUtils.createDir(this.SAVE_PATH);
        if (FileUtils.isExist(this.SAVE_PATH + fileName)) {
            FileInputStream fis = new FileInputStream(FileUtils.getSDPATH() + SAVE_PATH + fileName);
            bitmap = BitmapFactory.decodeStream(fis);
            fis.close();
        }
        return bitmap;
    }
    
    /**
     * 从缓存中根据URL地址加载图片
     */
    public Bitmap getImgFromCache(String imgUrl) throws Exception {
        Bitmap bitmap = null;
        // 内存缓存
        if (imgCache.containsKey(imgUrl)) {
            // A cleared soft reference leaves the key in the map with get() returning null, which
            // falls through to the disk lookup below.
            synchronized (imgCache) {
                SoftReference<Bitmap> bitmapReference = imgCache.get(imgUrl);
                if (bitmapReference != null) {
                    bitmap = bitmapReference.get();
                }
            }
        }
        // sd卡缓存
        if (bitmap == null) {
            bitmap = getBitMapFromSDCard(imgUrl);
            if (bitmap != null) {
                // Repopulating memory lets the next call for this URL skip the disk read.
                imgCache.put(imgUrl, new SoftReference<Bitmap>(bitmap));
            }
        }
        return bitmap;
    }

    /**
     * 将图片写到SD卡中
     */
    public synchronized void writePic2SDCard(Bitmap bitmap, String imgUrl) throws Exception {
        // The method is synchronized, so pool threads prune and write the directory one at a time.
        // A null bitmap from a failed download writes nothing.
        if (bitmap != null) {
            // Pruning runs before every write, so the directory is checked against its limits each
            // time a new image arrives.
            this.removeCache(this.SAVE_PATH);
            
            // 通过SAVE_PATH和imgUrl,写入图片到SD卡
            String fileName = MD5Util.strToMD5(imgUrl);
            FileUtils.createDir(this.SAVE_PATH);
            FileUtils.createFile(this.SAVE_PATH + fileName);
            FileOutputStream fos = new FileOutputStream(FileUtils.getSDPATH() + SAVE_PATH + fileName);
            try {
                byte[] bitmapByte = bitmap2Bytes(bitmap);
                ByteArrayInputStream bis = new ByteArrayInputStream(bitmapByte);
                // The buffer is sized to the whole PNG, so the loop normally writes it in a single
                // pass.
                byte[] b = new byte[bis.available()];
                int len;
                while ((len = bis.read(b)) != -1) {
                    fos.write(b, 0, len);
                }
                if (bis != null) {
                    bis.close();
                }
            } finally {
                if (fos != null) {
                    fos.close();
                }
            }
        }
    }
    
    /**
     * 删除缓存中多余的文件
     */
    private void removeCache(final String path) {
        // 缓存目录位于SD卡根目录下
        final File dir = new File(FileUtils.getSDPATH() + path);
        final File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        // Pruning happens when the files exceed 20 MB in total or the card has under 100 MB free.
        if (countFileListSize(files) > CACHE_SIZE || FREE_SD_SPACE_NEEDED_TO_CACHE > freeSpaceOnSd()) {
            // Deletes the oldest 40% plus one. For example, 10 files gives (int)(4.0 + 1) = 5
            // deletions and 7 files gives (int)(2.8 + 1) = 3. Subdirectories in those slots are
            // skipped, not replaced by later files.
            int removeFactor = (int) ((0.4 * files.length) + 1);
            // Ascending order by modification time puts the oldest files first.
            Arrays.sort(files, new FileLastModifSort());
            for (int i = 0; i < removeFactor && i < files.length; i++) {
                File tmp = files[i];
                if (tmp.isFile()) {
                    files[i].delete();
                }
            }
        }
    } 

    /**
     * 计算SD卡的剩余空间(MB)
     */
    private int freeSpaceOnSd() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // Example: 50,000 available blocks of 4,096 bytes is 204,800,000 bytes, or 195.3 MB, which
        // is returned as 195.
        double sdFreeMB = ((double) stat.getAvailableBlocks() * (double) stat.getBlockSize()) / MB;
        return (int) sdFreeMB;
    } 

    /**
     * 计算缓存的文件大小
     */
    private int countFileListSize(final File[] files) {
        int dirSize = 0;
        for (int i = 0; i < files.length; i++) {
            File tmp = files[i];
            if (tmp.isFile()) {
                // Only plain files count toward the total; subdirectories add nothing.
                dirSize += tmp.length();
            }
        }
        return dirSize;
    }

    /** 将Bitmap转化为字节数组  */
	public static byte[] bitmap2Bytes(Bitmap bm) {  
        ByteArrayOutputStream baos = new ByteArrayOutputStream();  
        // PNG is lossless, so the stored file keeps the downloaded image's detail.
        bm.compress(Bitmap.CompressFormat.PNG, 100, baos);

        return baos.toByteArray();  
    }  
    
    /**
     * 根据文件的最后修改时间进行排序
     */
    private class FileLastModifSort implements Comparator<File> {
        /**
         * Sorts older files first, returning 1 when arg0 was modified later than arg1.
         */
        public int compare(File arg0, File arg1) {
            if (arg0.lastModified() > arg1.lastModified()) {
                return 1;
            } else if (arg0.lastModified() == arg1.lastModified()) {
                return 0;
            } else {
                return -1;
            }
        }
    }
    
}

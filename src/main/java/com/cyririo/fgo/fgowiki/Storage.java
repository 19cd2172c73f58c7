/*
 * Manages the app's files under DIR_APP/FGOwiki and an in-memory bitmap cache, held in a lazily
 * created shared instance. Stored names are MD5 hashes with a ".bk" suffix from getFileName(), and
 * exists(), getFile(), savePic() and removeFile() each apply it, so they agree on paths. readPic()
 * scales an image to a requested width and caches it under a key that includes a width-ratio
 * token. Every token handed out is remembered so that removeFile() can evict the scaled copies.
 * readFile() treats text in the "data" folder as valid for six hours.
 */
package com.cyririo.fgo.fgowiki;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LruCache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Storage {
    static Storage instance;
    private LruCache<String, Bitmap> cache;
    /**
     * Holds every width-ratio token returned by getToken(), so removeFile() can rebuild each
     * possible cache key.
     */
    private ArrayList<String> tokens;
    private DownloadListener downloadListener;
    private List<DataForum.Fcat> fcats;
    /**
     * Counts the bytes written so far in the current savePic() download; it is reset after a
     * successful save.
     */
    private int readLength = 0;

    public static Storage shared() {
        if(instance==null){
            instance = new Storage();
        }
        return instance;
    }

    public Storage(){
        // The limit is an eighth of the heap limit in bytes, and sizeOf counts each bitmap's byte
        // size. For example, a 256 MB heap gives a 32 MB cache.
        int cacheSize = (int)Runtime.getRuntime().maxMemory()/8;
        cache = new LruCache<String, Bitmap>(cacheSize){
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
        tokens = new ArrayList<>();
    }

    interface DownloadListener{
        void progress(double p, int l);
    }

    public void setDownloadListener(DownloadListener listener){
        this.downloadListener = listener;
    }

    /**
     * Besides checking, this creates DIR_APP and FGOwiki/destDir when they are absent. The name is
     * hashed first, so pass the same original name that was given to savePic().
     */
    public boolean exists(String destDir, String fileName){
        fileName = getFileName(fileName);
        File filePath = new File(Constants.DIR_APP);
        if (!filePath.exists()) {
            filePath.mkdirs();
        }
        File destPath = new File(Constants.DIR_APP + File.separator + "FGOwiki" + File.separator + destDir);
        if (!destPath.exists()) {
            destPath.mkdirs();
        }
        File file  = new File(Constants.DIR_APP + File.separator + "FGOwiki" + File.separator + destDir + File.separator + fileName);
        return file.exists();
    }

    /**
     * Copies in to FGOwiki/destDir under the hashed name, in 4096-byte chunks. The stream is read
     * to its end but not closed here, so the caller still owns it. On any exception, the partial
     * file is deleted and false is returned.
     */
    public boolean savePic(BufferedInputStream in, String destDir, String fileName, int l){
        fileName = getFileName(fileName);
        File filePath = new File(Constants.DIR_APP);
        if (!filePath.exists()) {
            filePath.mkdirs();
        }
        File destPath = new File(Constants.DIR_APP + File.separator + "FGOwiki" + File.separator + destDir);
        if (!destPath.exists()) {
            destPath.mkdirs();
        }
        File file  = new File(Constants.DIR_APP + File.separator + "FGOwiki" + File.separator + destDir + File.separator + fileName);
        BufferedOutputStream out = null;
        try{
            out = new BufferedOutputStream(new FileOutputStream(file));
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0 , count);
                if(downloadListener != null) {
                    readLength += count;
                    double progress = (double) readLength;
                    // With a known total l, progress is a fraction: 4096 of 10000 bytes gives
                    // 0.4096. With l of 0 or less, progress is the raw byte count.
                    if (l > 0) {
                        progress = (double) ((float) readLength / l);
                    }
                    downloadListener.progress(progress, l);
                }
            }
            // The listener is dropped after each finished save, so every download must register
            // its own.
            downloadListener  = null;
            readLength = 0;
            out.flush();
            out.close();
            return true;
        }catch (Exception e){
            e.printStackTrace();
            if(out != null){
                closeQuietly(out);
                file.delete();
            }
            return false;
        }
    }

    /**
     * Width and height arrive as strings and are parsed before the try, so a non-numeric value
     * throws out of this method. Sizes of 0 or less fall back to a screen-width square. fileName
     * is used as given, unhashed, for both the path and the key.
     */
    public Bitmap readPic(String fileName, String destDir, String width0, String height0){
        int w0 = Integer.parseInt(width0);
        int h0 = Integer.parseInt(height0);
        if(w0<=0 || h0<=0){
            w0=Constants.screenWidth;
            h0=Constants.screenWidth;
        }
        // The key mixes in screenWidth / w0, so one file decoded for different widths is cached
        // separately; for example, 1080 / 360 gives token "3".
        String token = getToken(w0);
        String key = MD5(fileName + destDir + token);
        Bitmap bitmap = get(key);
        if(bitmap != null) return bitmap;
        String fileDir = Constants.DIR_APP + File.separator + "FGOwiki" + File.separator + destDir + File.separator;
        try{
            File file = new File(fileDir,fileName);
            // Nothing is decoded or cached when the file is missing, and null is returned.
            if(file.exists()){
                bitmap = smallBitmap(fileDir+fileName, destDir, w0, h0);
                put(key, bitmap);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Writes content to FGOwiki/data/fileName, replacing any earlier file. Errors are printed and
     * swallowed, so callers get no failure signal.
     */
    public void saveFile(String content, String fileName){
        File filePath = new File(Constants.DIR_APP);
        if (!filePath.exists()) {
            filePath.mkdirs();
        }
        File dataDir = new File(Constants.DIR_APP + File.separator + "FGOwiki" + File.separator + "data");
        if (!dataDir.exists()) {
            dataDir.mkdirs();
        }
        File destPath  = new File(Constants.DIR_APP + File.separator + "FGOwiki" + File.separator + "data" +File.separator+fileName);
        BufferedOutputStream out = null;
        try{
            out = new BufferedOutputStream(new FileOutputStream(destPath));
            out.write(content.getBytes());
            out.flush();
            out.close();
        }catch (Exception e){
            e.printStackTrace();
            closeQuietly(out);
        }
    }

    private static void closeQuietly(Closeable c){
        if(c == null) return;
        try{
            c.close();
        }catch (Exception ignored){
        }
    }

    public String readFile(String fileName){
        String fileDir = Constants.DIR_APP + File.separator + "FGOwiki" + File.separator + "data" + File.separator;
        String content = null;
        try{
            File file = new File(fileDir,fileName);
            if(file.exists()){
                // Files older than six hours (21,600,000 ms) are deleted and return null, so
                // callers must refetch. Fresh files are read whole and decoded as UTF-8.
                if((System.currentTimeMillis() - file.lastModified())<6*60*60*1000L){
                    int length = (int)file.length();
                    byte[] bytes = new byte[length];
                    FileInputStream in = new FileInputStream(file);
                    in.read(bytes);
                    in.close();
                    content = new String(bytes, "UTF-8");
                }else{
                    file.delete();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return content;
    }

    /**
     * Copies from the temp folder, or the one named, to the FGOwiki root. Returns the new path, or
     * null if the source is missing or the copy fails.
     */
    public String copyFile(String in, String name){
        return copyFile("temp", in, name);
    }

    /**
     * dir and in name the source under FGOwiki, while the target sits directly in FGOwiki as name
     * and is overwritten. The finally block closes both streams again; that has no effect after
     * the normal closes and covers the failure path.
     */
    public String copyFile(String dir, String in, String name){
        in = Constants.DIR_APP + File.separator + "FGOwiki" + File.separator + dir + File.separator + in;
        File inFile = new File(in);
        if(!inFile.exists()) return null;
        File out = new File(Constants.DIR_APP + File.separator + "FGOwiki" + File.separator + name);
        InputStream stream = null;
        FileOutputStream out2 = null;
        try{
            stream = new FileInputStream(inFile);
            out2 = new FileOutputStream(out);
            byte[] buffer = new byte[4096];
            int n;
            while ((n = stream.read(buffer)) != -1) {
                out2.write(buffer, 0, n);
            }
            stream.close();
            out2.close();
            return out.getPath();
        }catch (Exception e){
            e.printStackTrace();
        }finally{
            closeQuietly(stream);
            closeQuietly(out2);
        }
        return null;
    }

    /**
     * Integer division means any w larger than screenWidth gives "0", and a w of 0 throws
     * ArithmeticException. readPic() avoids the latter by replacing sizes of 0 or less.
     */
    public String getToken(int w){
        int t = Constants.screenWidth / w;
        String token = String.valueOf(t);
        if(!tokens.contains(token)){
            tokens.add(token);
        }
        return token;
    }

    /**
     * Evicts scaled copies by combining the hashed name with each known token, then deletes the
     * file. The keys match readPic() entries only when readPic() received that same hashed name.
     */
    public void removeFile(String fileName, String destDir){
        for(int i=0;i<tokens.size();i++){
            cache.remove(MD5(getFileName(fileName) + destDir+tokens.get(i)));
        }
        File file = getFile(destDir, fileName);
        if(file.exists()){
            file.delete();
        }
    }

    public void setFcats(List list){
        this.fcats = list;
    }

    public List getFcats(){
        return this.fcats;
    }

    public String getFileName(String fileName){
        return MD5(fileName)+".bk";
    }

    public String getAudioFile(){
        return Constants.DIR_APP + File.separator + "FGOwiki" + File.separator + "temp" + File.separator + "tempaudio.bk";
    }

    public File getFile(String destDir, String fileName){
        return new File(Constants.DIR_APP + File.separator + "FGOwiki" + File.separator + destDir + File.separator + getFileName(fileName));
    }

    /**
     * Reads only the header of the hashed file in FGOwiki/temp. All three values come back as
     * strings, and an undecodable file reports -1 for width and height.
     */
    public Map getFileSize(String fileName){
        String fileDir = Constants.DIR_APP + File.separator + "FGOwiki" + File.separator + "temp" + File.separator;
        fileName = getFileName(fileName);
        String fileSize = FileSizeUtils.getAutoFileOrFilesSize(fileDir + fileName);
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(fileDir+fileName, opts);
        int width = opts.outWidth;
        int height = opts.outHeight;
        Map map = new HashMap();
        map.put("width", String.valueOf(width));
        map.put("height", String.valueOf(height));
        map.put("size", fileSize);
        return map;
    }

    /**
     * Each digest byte becomes two lowercase hex digits, zero-padded (0x0a gives "0a"), for a
     * 32-character key.
     */
    public String MD5(String key) {
        String cacheKey;
        try {
            final MessageDigest mDigest = MessageDigest.getInstance("MD5");
            mDigest.update(key.getBytes("UTF-8"));
            byte[] digest = mDigest.digest();
            final StringBuffer hexString  = new StringBuffer();
            for (int i = 0; i < digest.length; i++) {
                if (Integer.toHexString(0xFF & digest[i]).length() == 1) {
                    hexString.append("0").append(Integer.toHexString(0xFF & digest[i]));
                } else {
                    hexString.append(Integer.toHexString(0xFF & digest[i]));
                }
            }
            cacheKey = hexString.toString();
        } catch (Exception e) {
            cacheKey = "";
        }
        return cacheKey;
    }

    public Bitmap get(String key) {
        return cache.get(key);
    }

    public void put(String key, Bitmap bitmap) {
        // An existing entry is kept rather than replaced, and the get() refreshes its recency.
        if (get(key) == null) {
            cache.put(key, bitmap);
        }
    }

    public void clear() {
        cache.evictAll();
    }

    /**
     * Decodes twice: first the bounds only, then the pixels with a sample size equal to the
     * smaller whole-number ratio, at least 1. For example, 4000x3000 decoded for 1000x1000 gives
     * min(4, 3) = 3.
     */
    public Bitmap smallBitmap(String filePath, String type, int width, int height){
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath,options);
        int srcWidth = options.outWidth;
        int srcHeight = options.outHeight;
        int inSampleSize = (int) ((float)srcWidth / width);
        int ratio2 = (int)((float)srcHeight / height);
        inSampleSize = Math.min(inSampleSize, ratio2);
        inSampleSize = inSampleSize>0?inSampleSize:1;
        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;
        // Codex and cover images keep 4-byte ARGB_8888 pixels. Others use 2-byte RGB_565 without
        // alpha, which halves their cache cost.
        if(type.equals("codex") || type.equals("cover")){
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        }else{
            options.inPreferredConfig = Bitmap.Config.RGB_565;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(filePath,options);
        return bitmap;
    }
}

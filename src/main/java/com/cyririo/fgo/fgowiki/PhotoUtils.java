/*
 * Static helpers for picking, capturing, cropping and compressing images, and for turning a picked
 * URI into a file. The pick, capture and crop helpers launch external activities with the request
 * codes defined here, so the calling screen's onActivityResult tells the steps apart by code.
 * photograph also leaves the chosen file name in the static filename field for that handler to
 * read. Compression decodes in two passes, first bounds only and then with a sample size from
 * calculateInSampleSize, before writing JPEG data to a file or a Base64 string. Files go under an
 * FGOwiki/temp folder on external storage; photograph and getPath fall back to the app's private
 * files directory when external storage is not mounted.
 */
package com.cyririo.fgo.fgowiki;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.util.Base64;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PhotoUtils {
	
	// 定义图片的类型标准
    public static final String IMAGE_UNSPECIFIED = "image/*" ;
    /**
     * Request codes passed to startActivityForResult: PHOTOGRAPH for the camera, PHOTOZOOM and
     * PHOTORESOULT for album picks, and PHOTOZOOMRESOULT for the crop step.
     */
    public static final int PHOTOZOOM = 20;
    public static final int NONE = 0;
    public static final int PHOTOGRAPH = 10;
    public static final int PHOTORESOULT = 30;
    public static final int PHOTOZOOMRESOULT = 40;

    /**
     * Size limit in kilobytes that compressBase64 keeps recompressing to get below.
     */
    public static final int PICTURE_SIZE = 512;

    /**
     * Target dimensions compressBase64 passes to calculateInSampleSize.
     */
    public static final int PICTURE_WIDTH = 1024;
    public static final int PICTURE_HEIGHT = 1024;
    /**
     * Name of the last file photograph asked the camera to write. It is shared static state, so a
     * second capture started before the first result is handled overwrites it.
     */
    public static String filename;

    public static void selectPictureFromAlbum(Activity activity){
        Intent intent = new Intent(Intent.ACTION_PICK,null);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,IMAGE_UNSPECIFIED);
        activity.startActivityForResult(intent,PHOTORESOULT);
    }

    /**
     * Differs from selectPictureFromAlbum(Activity) only in returning under PHOTOZOOM instead of
     * PHOTORESOULT.
     */
    public static void selectPictureFromAlbumZoom(Activity activity){
        Intent intent = new Intent(Intent.ACTION_PICK,null);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,IMAGE_UNSPECIFIED);
        activity.startActivityForResult(intent,PHOTOZOOM);
    }

    /**
     * Uses PHOTOZOOM, like selectPictureFromAlbumZoom, and the result is delivered to the
     * fragment.
     */
    public static void selectPictureFromAlbum(Fragment fragment){
        Intent intent = new Intent(Intent.ACTION_PICK,null);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,IMAGE_UNSPECIFIED);
        fragment.startActivityForResult(intent,PHOTOZOOM);
    }

    public static void photograph(Activity activity){
        // The ".bk" name is a timestamp to the second. The temp folder is created up front so the
        // camera app has a directory to write into.
        filename = getStringToday() + ".bk";
        new File(Environment.getExternalStorageDirectory()+ File.separator + "FGOwiki" + File.separator + "temp").mkdirs();
        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
        String state = android.os.Environment.getExternalStorageState();
        // Up to API 23 a plain file URI is passed. From API 24, file URIs handed to other apps are
        // rejected, so a FileProvider content URI is used instead, and getUriForFile succeeds only
        // for paths the provider is configured to cover. When external storage is not mounted, the
        // file goes to the app's files directory.
        if(Build.VERSION.SDK_INT <= 23) {
            if(state.equals(android.os.Environment.MEDIA_MOUNTED)){
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory()+ File.separator + "FGOwiki" + File.separator + "temp"+ File.separator, filename)));
            }else{
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(activity.getFilesDir()+ File.separator, filename)));
            }
        } else {
            if(state.equals(android.os.Environment.MEDIA_MOUNTED)){
                intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(activity, ProviderUtils.getFileProviderName(activity),new File(Environment.getExternalStorageDirectory()+ File.separator + "FGOwiki" + File.separator + "temp"+ File.separator, filename)));
            }else{
                intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(activity, ProviderUtils.getFileProviderName(activity), new File(activity.getFilesDir()+ File.separator, filename)));
            }
        }
        activity.startActivityForResult(intent, PHOTOGRAPH);
    }

    public static void photograph(Fragment fragment){
        // Same as the Activity overload, but the fragment must be attached, because its activity
        // supplies the files directory and provider name.
        filename = getStringToday() + ".bk";
        new File(Environment.getExternalStorageDirectory()+ File.separator + "FGOwiki" + File.separator + "temp").mkdirs();
        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
        String state = android.os.Environment.getExternalStorageState();
        if(Build.VERSION.SDK_INT <= 23) {
            if(state.equals(android.os.Environment.MEDIA_MOUNTED)){
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory()+ File.separator + "FGOwiki" + File.separator + "temp"+ File.separator, filename)));
            }else{
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(fragment.getActivity().getFilesDir()+ File.separator, filename)));
            }
        } else {
            if(state.equals(android.os.Environment.MEDIA_MOUNTED)){
                intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(fragment.getActivity(), ProviderUtils.getFileProviderName(fragment.getActivity()),new File(Environment.getExternalStorageDirectory()+ File.separator + "FGOwiki" + File.separator + "temp"+ File.separator, filename)));
            }else{
                intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(fragment.getActivity(), ProviderUtils.getFileProviderName(fragment.getActivity()),new File(fragment.getActivity().getFilesDir()+ File.separator, filename)));
            }
        }
        fragment.startActivityForResult(intent, PHOTOGRAPH);
    }

    /**
     * Crops the picture in place: the same uri is both the input and EXTRA_OUTPUT, and return-data
     * also requests the result in the returned Intent.
     */
    public static void startPhotoZoom(Activity activity, Uri uri, int width, int height){
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, IMAGE_UNSPECIFIED);
        intent.putExtra("crop", "true");
        //是否能缩放
        intent.putExtra("scale", true);
        intent.putExtra("noFaceDetection" , true);
        //裁剪是否返回数据
        intent.putExtra("return-data", true);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        activity.startActivityForResult(intent, PHOTOZOOMRESOULT);
    }

    /**
     * Writes the crop to outputuri instead of over the input, and requests no data in the result
     * Intent.
     */
    public static void startPhotoZoom(Activity activity, Uri uri, int width, int height, Uri outputuri){
        Intent intent = new Intent("com.android.camera.action.CROP");
        // Above API 23 the input is turned into a FileProvider URI via its file path when one is
        // found, and the crop app is granted read and write access.
        if (Build.VERSION.SDK_INT > 23) {
            File file = getFileByUri(activity, uri);
            if (file != null) {
                uri = FileProvider.getUriForFile(activity, ProviderUtils.getFileProviderName(activity), file);
            }
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        intent.setDataAndType(uri, IMAGE_UNSPECIFIED);
        intent.putExtra("crop", "true");
        //是否能缩放
        intent.putExtra("scale", false);
        intent.putExtra("noFaceDetection" , true);
        //裁剪是否返回数据
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputuri);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        activity.startActivityForResult(intent, PHOTOZOOMRESOULT);
    }

	/**
	 * Fragment counterpart of the five-argument Activity version; it differs by passing scale as
	 * true and delivering the result to the fragment.
	 */
	public static void startPhotoZoom(Fragment fragment, Uri uri, int width, int height, Uri outputuri){
        Intent intent = new Intent("com.android.camera.action.CROP");
        if (Build.VERSION.SDK_INT > 23) {
            File file = getFileByUri(fragment.getActivity(), uri);
            if (file != null) {
                uri = FileProvider.getUriForFile(fragment.getActivity(), ProviderUtils.getFileProviderName(fragment.getActivity()), file);
            }
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        intent.setDataAndType(uri, IMAGE_UNSPECIFIED);
        intent.putExtra("crop", "true");
        //是否能缩放
        intent.putExtra("scale", true);
        intent.putExtra("noFaceDetection" , true);
        //裁剪是否返回数据
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputuri);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        fragment.startActivityForResult(intent, PHOTOZOOMRESOULT);
    }

    /**
     * Formats the current local time as 14 digits, from year through second, so calls within the
     * same second return the same string.
     */
    public static String getStringToday(){
        Date currentTime = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
        String dateString = formatter.format(currentTime);
        return dateString;
    }

    /**
     * Builds a path named after the current millisecond without creating the file: a ".bk" file in
     * the external temp folder when storage is mounted, otherwise a ".png" file in the app's files
     * directory.
     */
    public static String getPath(Context cx) {
        String path;
        long date = System.currentTimeMillis();
        String state = android.os.Environment.getExternalStorageState();
        if(state.equals( android.os.Environment.MEDIA_MOUNTED )){
            String dir = Environment.getExternalStorageDirectory()+ File.separator + "FGOwiki" + File.separator + "temp"+ File.separator;
            File dirFile = new File(dir);
            if(!dirFile.exists()){
                dirFile.mkdirs();
            }

            path = android.os.Environment.getExternalStorageDirectory()+ File.separator + "FGOwiki" + File.separator + "temp" + File.separator + date + ".bk";
        }else{
            String dir = cx.getFilesDir()+ File.separator;
            File dirFile = new File(dir);
            if(!dirFile.exists()){
                dirFile.mkdirs();
            }

            path = cx.getFilesDir()+ File.separator + date + ".png";
        }
        return path;
    }

    public static String compressBitmap(String path) {

        // Output goes to a fresh ".bk" file in the external temp folder, named by millisecond; its
        // parent folders are created first.
        String target = android.os.Environment.getExternalStorageDirectory()+ File.separator + "FGOwiki" + File.separator + "temp" + File.separator + System.currentTimeMillis()+ ".bk";
        new File(target).getParentFile().mkdirs();
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This decode only fills outWidth and outHeight, so the sample size can be chosen before
        // any pixels are allocated.
        options.inJustDecodeBounds = true;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        BitmapFactory.decodeFile(path, options);
        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, 2560, 5120);
        options.inJustDecodeBounds = false;
        // The sampled bitmap is written as JPEG at quality 80. Write errors are caught, and the
        // target path is returned either way.
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        BufferedOutputStream bufferedOutputStream = null;
        try {
            bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(target));
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bufferedOutputStream);
            bufferedOutputStream.flush();
        } catch(Exception e) {

        } finally {
            if (bufferedOutputStream != null) {
                try {
                    bufferedOutputStream.close();
                } catch (Exception e) {
                }
            }
        }
        return target;
    }

    //压缩到512KB
    public static String compressBase64(String path) {

        // Stays null when any step inside the try block throws.
        String string = null;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        BitmapFactory.decodeFile(path, options);
        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, PICTURE_WIDTH, PICTURE_HEIGHT);
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        int quality = 60;
        // The first pass uses quality 50. Each retry that is still above 512 KB clears the buffer
        // and lowers quality by 10, starting from 60, so successive passes use 50, 50, 40, 30, 20
        // and then 10, which is as low as it goes.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, output);
        try {
            while(output.toByteArray().length / 1024 > PICTURE_SIZE) {
                output.reset();
                if(quality - 10 > 0) {
                    quality -= 10;
                }
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, output);
            }
            output.flush();
            output.close();
            byte[] bt = output.toByteArray();
            // URL_SAFE encoding uses '-' and '_' in place of '+' and '/'. Because NO_WRAP is not
            // given, the output also contains line breaks.
            string = Base64.encodeToString(bt, Base64.URL_SAFE);
        } catch(Exception e) {
            e.printStackTrace();
        }
        return string;
    }

    /**
     * Returns 1 when the image already fits. Otherwise it raises the divisor one step at a time
     * until the width and the height divided by it both fall strictly below the requested values.
     * For example, 3000 by 4000 against 1024 by 1024 tries 2 (1500 by 2000) and 3 (1000 by 1333),
     * then stops at 4 (750 by 1000). The decoder may round a divisor that is not a power of two
     * down.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options,int reqWidth,int reqHeight){
        int width = options.outWidth;
        int height = options.outHeight;
        int inSampleSize = 1;
        if(height > reqHeight || width > reqWidth){
            int heightRatio = height / inSampleSize;
            int widthRatio = width / inSampleSize;
            while(heightRatio >= reqHeight || widthRatio >= reqWidth){
                inSampleSize++;
                heightRatio = height / inSampleSize;
                widthRatio = width / inSampleSize;
            }
        }
        return inSampleSize;
    }

    /**
     * Looks for filename in the external temp folder and returns false when it is absent.
     * Otherwise it inserts the file into the MediaStore image collection and returns true unless
     * that call throws.
     */
    public static boolean saveImageToGallery(Context cx,String filename) {

        String filePath = Environment.getExternalStorageDirectory() + File.separator + "FGOwiki" + File.separator + "temp" + File.separator;
        File file = new File(filePath, filename);
        if (!file.exists()) return false;
        try {
            // replace swaps every "bk" in the name, not only the extension: "x.bk" becomes
            // "x.jpg".
            String name = filename.replace("bk", "jpg");
            MediaStore.Images.Media.insertImage(cx.getContentResolver(),file.getAbsolutePath(), name, "");
            Uri.fromFile(file);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static File getFileByUri(Activity activity, Uri uri) {

        String path = null;

        // For file URIs, the decoded path is looked up in MediaStore by its DATA column. The last
        // matching row supplies the path, and when no row matches, the decoded path itself is
        // used.
        if ("file".equals(uri.getScheme())){

            path = uri.getEncodedPath();

            if (null != path) {

                path = Uri.decode(path);

                ContentResolver cr = activity.getContentResolver();

                StringBuffer buff = new StringBuffer();

                buff.append("(")

                        .append(MediaStore.Images.ImageColumns.DATA)

                        .append("=")

                        .append("?")

                        .append(")");

                Cursor cur = cr.query(

                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,

                        new String[] { MediaStore.Images.ImageColumns._ID,MediaStore.Images.ImageColumns.DATA },

                        buff.toString(),

                        new String[] { path },

                        null);

                int index = 0;

                int dataIdx = 0;

                for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext()) {

                    // The inner assignment stores the column index, then the outer one overwrites
                    // index with that row's _ID value.
                    index = cur.getInt(index = cur.getColumnIndex( MediaStore.Images.ImageColumns._ID));

                    dataIdx = cur.getColumnIndex(MediaStore.Images.ImageColumns.DATA);

                    path = cur.getString(dataIdx);

                }

                cur.close();

                if (index != 0) {

                    Uri u = Uri.parse( "content://media/external/images/media/" + index);

                }

            }

            if (path != null) {

                return new File(path);

            }

        } else if ("content".equals(uri.getScheme())){

            // For content URIs, the DATA column of the first row gives the path; the result is
            // null when there is no row or no such column.
            String[] proj = { MediaStore.Images.Media.DATA };

            Cursor cursor = activity.getContentResolver().query(uri, proj, null, null, null);

            if (cursor.moveToFirst()) {

                int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);

                if (columnIndex >= 0) {
                    path = cursor.getString(columnIndex);
                }

            }

            cursor.close();

            return path != null ? new File(path) : null;

        }

        // Any scheme other than file or content yields null.
        return null;

    }

    /**
     * Maps a value clamped to 10..80 to a colour whose alpha rises and whose red, green and blue
     * fall as the value grows, with casts truncating fractions. For example, 40 gives v = 0.5 and
     * argb(90, 105, 95, 30), while 80 gives argb(180, 10, 10, 0).
     */
    public static int getColor(int value) {
        if(value < 10) {
            value = 10;
        } else if(value > 80) {
            value = 80;
        }
        float v = ((float) (value) / 80.0f);
        int color = Color.argb((int)(v * 180), (int)(200 - v * 190), (int)(180 - v * 170), (int)(60 - v * 60));
        return color;
    }

}

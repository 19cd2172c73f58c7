/*
 * Measures and prunes files on disk and formats byte counts. Measuring a directory walks it
 * recursively and, as a side effect, deletes every file not modified within the last 15 days,
 * counting only the files kept; a plain file is just measured. Sizes are returned either as a
 * number in a chosen unit or as a string with the unit picked automatically.
 */
package com.cyririo.fgo.fgowiki;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class FileSizeUtils {

    /**
     * Unit codes for getFileOrFilesSize; any other value yields 0.
     */
    public final static int SIZETYPE_B = 1;//获取文件大小单位为B的double值
    public final static int SIZETYPE_KB = 2;//获取文件大小单位为KB的double值
    public final static int SIZETYPE_MB = 3;//获取文件大小单位为MB的double值
    public final static int SIZETYPE_GB = 4;//获取文件大小单位为GB的double值

    // 传入要清除的文件夹的路径
    public static void deleteFile(String url) {
        // url是一个文件路径
        File file = new File(url);
        // 获取这个路径中所有的文件或者文件夹存在一个 file数组里面
        File[] files = file.listFiles();
        // listFiles gives null when the path is not a directory or cannot be listed, so nothing is
        // deleted.
        if (files == null) {
            return;
        }

        // 遍历整个File数组, 逐个删除
        for (int i = 0; i < files.length; i++) {
            // Deletes direct children only; File.delete fails on a non-empty subdirectory and the
            // result is not checked.
            files[i].delete();
        }

    }

    /**
     * @param filePath 文件路径
     * @param sizeType 获取大小的类型1为B、2为KB、3为MB、4为GB
     * @return double值的大小
     */
    public static double getFileOrFilesSize(String filePath, int sizeType) {
        File file = new File(filePath);
        long blockSize = 0;
        try {
            // A directory is measured with the pruning walk, so asking its size also deletes old
            // files; on an exception the size stays 0.
            if (file.isDirectory()) {
                blockSize = getFileSizes(file);
            } else {
                blockSize = getFileSize(file);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return FormetFileSize(blockSize, sizeType);
    }

    /**
     * @param filePath 文件路径
     * @return 获取文件大小后的字符串
     */
    public static String getAutoFileOrFilesSize(String filePath) {
        File file = new File(filePath);
        long blockSize = 0;
        try {
            if (file.isDirectory()) {
                blockSize = getFileSizes(file);
            } else {
                blockSize = getFileSize(file);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return FormetFileSize(blockSize);
    }

    /**
     * 获取指定文件大小
     *
     * @param f
     * @return
     * @throws Exception
     */
    private static long getFileSize(File f) throws Exception {
        long size = 0;
        // A missing file counts as 0 bytes.
        if (f.exists()) {
            size = f.length();
        }
        return size;
    }

    /**
     * 获取上次修改时间与当前时间的差值,如果不超过15天，不删除，否则删除
     *
     * @param file
     * @param nowMonthLong time=System.currentTimeMillis();获取当前时间的毫秒数
     * @return
     * @throws Exception
     */
    private static long getFileSizeOrClean(File file, long nowMonthLong)
            throws Exception {
        long size = 0;
        if (file.exists()) {
            // The 15-day limit is 15 * 24 * 60 * 60 * 1000 = 1,296,000,000 ms; an older file is
            // deleted and adds 0, while a newer one adds its length.
            long difMonth = nowMonthLong - file.lastModified();
            //单位是毫秒，15天，1天是86400秒，
            if (difMonth <= (15l * 24 * 60 * 60 * 1000)) {
                size = file.length();
            } else {
                //超过15天则删除
                file.delete();
            }
        }
        return size;
    }

    /**
     * 获取指定文件夹
     *
     * @param f
     * @return
     * @throws Exception
     */
    private static long getFileSizes(File f) throws Exception {
        //当前时间毫秒
        long time = System.currentTimeMillis();
        long size = 0;
        // Files at this level are compared with one timestamp taken on entry; if listFiles returns
        // null the exception reaches the public caller, which logs it and reports 0.
        File flist[] = f.listFiles();
        for (int i = 0; i < flist.length; i++) {
            if (flist[i].isDirectory()) {
                size = size + getFileSizes(flist[i]);
            } else {
                size = size + getFileSizeOrClean(flist[i], time);
            }
        }
        return size;
    }

    /**
     * 转换文件大小
     *
     * @param fileS
     * @return
     */
    public static String FormetFileSize(long fileS) {
        // Uses the default locale's symbols: 1536 gives "1.50KB", 1572864 gives "1.50MB" and 500
        // gives "500.00B", while 0 is the special case "0B".
        DecimalFormat df = new DecimalFormat("#.00");
        String fileSizeString = "";
        if (fileS == 0) {
            fileSizeString = "0B";
        } else if (fileS < 1024) {
            fileSizeString = df.format((double) fileS) + "B";
        } else if (fileS < 1048576) {
            fileSizeString = df.format((double) fileS / 1024) + "KB";
        } else if (fileS < 1073741824) {
            fileSizeString = df.format((double) fileS / 1048576) + "MB";
        } else {
            fileSizeString = df.format((double) fileS / 1073741824) + "GB";
        }
        return fileSizeString;
    }

    /**
     * 转换文件大小,指定转换的类型
     *
     * @param fileS
     * @param sizeType
     * @return
     */
    private static double FormetFileSize(long fileS, int sizeType) {
        // Locale.ROOT fixes the decimal point so Double.valueOf can parse the text; the value is
        // rounded to two places, so 1536 bytes as KB is 1.5.
        DecimalFormat df = new DecimalFormat("#.00", new DecimalFormatSymbols(Locale.ROOT));
        double fileSizeLong = 0;
        switch (sizeType) {
            case SIZETYPE_B:
                fileSizeLong = Double.valueOf(df.format((double) fileS));
                break;
            case SIZETYPE_KB:
                fileSizeLong = Double.valueOf(df.format((double) fileS / 1024));
                break;
            case SIZETYPE_MB:
                fileSizeLong = Double.valueOf(df.format((double) fileS / 1048576));
                break;
            case SIZETYPE_GB:
                fileSizeLong = Double.valueOf(df.format((double) fileS / 1073741824));
                break;
            default:
                break;
        }
        return fileSizeLong;
    }
}

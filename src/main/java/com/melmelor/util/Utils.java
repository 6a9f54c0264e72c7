/*
 * Static helpers for running input through a child process, formatting a millisecond span as
 * hours:minutes:seconds, and decoding images or video thumbnails scaled toward a requested size.
 * TIME keeps its formatter in static fields shared by every call. Image loading reads the file's
 * bounds first, picks a power-of-two sample size, then decodes again with it.
 */
package com.melmelor.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.util.Size;

import com.melmelor.file.ImageManager;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Formatter;
import java.util.Locale;

public class Utils {
    /**
     * The command string is split on whitespace into program and arguments, e.g. "sh" runs a
     * shell, and each entry of commands is written to its standard input as one line. Returns the
     * exit code, or -1 when commands is null or empty or when starting, writing or waiting throws.
     */
    public static int execCommand(String command, String... commands) {
        Process process = null;
        DataOutputStream os = null;
        //脚本退出码，一般而言，0为成功退出，-1为失败退出
        int code = -1;
        if (commands==null || commands.length==0){
            Logger.INSTANCE().i("请求命令错误");
            return code;
        }
        try {
            // Error output joins the standard output, which is read to its end below.
            process = new ProcessBuilder(command.split("\\s+")).redirectErrorStream(true).start();
            os = new DataOutputStream(process.getOutputStream());
            StringBuilder sb = new StringBuilder("");
            for (String tmpCmd : commands) {
                // Null entries are skipped rather than producing an empty line.
                if (tmpCmd != null) {
                    sb.append(tmpCmd).append("\n");
                }
            }
            Logger.INSTANCE().i("execCommand: 请求执行的命令：", sb);
            os.write(sb.toString().getBytes());
            os.flush();

            // The trailing exit ends the shell's input loop, so the process can finish and waitFor
            // can return.
            os.writeBytes("exit\n");
            os.flush();
            // A child writing more than the pipe holds would block, and waitFor with it, until the
            // output is read.
            InputStream in = process.getInputStream();
            byte[] buffer = new byte[4096];
            while (in.read(buffer) != -1) {
            }
            code = process.waitFor();
        } catch (IOException e) {
            e.printStackTrace();
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                }
            }

            if (process != null) {
                process.destroy();
            }
        }
        return code;
    }

    /**
     * 关于时间转换的工具方法
     */
    public static class TIME{
        private static StringBuilder sFormatBuilder = new StringBuilder();
        private static Formatter sFormatter = new Formatter(sFormatBuilder, Locale.getDefault());
        private static final Object[] sTimeArgs = new Object[3];

        /**
         * Integer division drops the sub-second part and hours are not wrapped: 3,725,000 ms gives
         * 3725 s, so "01:02:05", and 360,000,000 ms gives "100:00:00". Calls must come from one
         * thread at a time, since the builder and argument array are shared.
         */
        public static String makeTimeString(long milliSeconds) {
            String tempString;

            milliSeconds = milliSeconds / 1000;
            long seconds = milliSeconds % 60;
            long minutes = (milliSeconds / 60) % 60;
            long hours = milliSeconds / 3600;
            // Formatter appends to this builder on every call, so it must be emptied first.
            sFormatBuilder.setLength(0);
            final Object[] timeArgs = sTimeArgs;
            timeArgs[0] = hours;
            timeArgs[1] = minutes;
            timeArgs[2] = seconds;
            tempString = sFormatter.format("%1$02d:%2$02d:%3$02d", timeArgs).toString();
            tempString = tempString.trim();
            return  tempString;
        }
    }

    /**
     * 关于图片转换与加载的工具方法
     */
    public static class BITMAP{
        private static final String TAG = "BITMAP";
        /**
         * With inJustDecodeBounds set, decodeFile fills only the size fields of the options and
         * returns no bitmap.
         */
        public static BitmapFactory.Options getBounds(String path){
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, opt);
            return opt;
        }

        public static Bitmap loadBitmap(ImageManager.FileItem item, Size sz){
            Bitmap bitmap = null;
            if(item.getFileType() == ImageManager.ITEM_TYPE.TYPE_VIDEO) {
                bitmap = loadVideoPreview(item.getPath(), sz);
            } else {
                bitmap = decodeImage(item.getPath(), sz);
            }
            return bitmap;
        }

        /**
         * The first pass reads only the dimensions so fitOption can choose inSampleSize, and the
         * second decodes the pixels at that reduced size into a mutable bitmap. With a null size
         * the sample size stays at its default and the image decodes at full resolution.
         */
        public static Bitmap decodeImage(String filename, Size sz) {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inMutable=true;
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filename, o);
            fitOption(sz, o);
            o.inJustDecodeBounds = false;
            return BitmapFactory.decodeFile(filename,o);
        }

        private static void fitOption(Size sz, BitmapFactory.Options opt) {
            if(sz!=null) {

                final int origW = opt.outWidth;
                final int origH = opt.outHeight;
                int scale = 1;
                int w = origW;
                int h = origH;
                // halve the dimensions until the image fits the requested size
                while (true) {
                    // Only the width and the pixel count are tested, not the height alone; e.g. a
                    // 4000x3000 image with a 1080x1920 target halves to 2000x1500, then 1000x750,
                    // giving inSampleSize 4.
                    if (w > sz.getWidth()
                            || w * h > sz.getWidth() * sz.getHeight()){
                        scale *= 2;
                        w /= 2;
                        h /= 2;
                    } else {
                        break;
                    }
                }
                opt.inSampleSize = scale;
            }
        }

        public static Bitmap loadVideoPreview(String path,Size sz) {
            Bitmap bmp = null;
            try {
                // Only whether sz is null matters: any size asks for the larger MINI_KIND
                // thumbnail, and none asks for MICRO_KIND.
                bmp = sz!=null? ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND):
                ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MICRO_KIND);
            } catch (RuntimeException e) {
                Logger.INSTANCE().tag(TAG).e("loadVideoPreview: failed", path);
                return null;
            }
            return bmp;
        }
        /**
         * Each pixel becomes black with alpha 255 minus its old alpha, so opaque pixels turn fully
         * transparent and transparent ones opaque, and the colour channels are dropped. setPixels
         * needs a mutable bitmap.
         */
        private static void grayBitmapToAlpha(Bitmap bitmap) {
            if(bitmap == null) {
                return;
            }
            int []pix=new int[bitmap.getWidth()*bitmap.getHeight()];
            bitmap.getPixels(pix,0,bitmap.getWidth(),0,0,bitmap.getWidth(),bitmap.getHeight());
            for(int i=0;i<pix.length;i++) {
                pix[i]=((255-Color.alpha(pix[i]))<<24);
            }
            bitmap.setPixels(pix,0,bitmap.getWidth(),0,0,bitmap.getWidth(),bitmap.getHeight());
        }
    }
}

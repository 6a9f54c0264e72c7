/*
 * Turns mixed arguments into one line of text and shows it as a short toast on the main thread.
 * One shared instance holds the separator and tag, which callers set by chaining after INSTANCE().
 * parseString prints arrays, throwables, lists and maps specially and joins every argument with
 * the separator.
 */
package com.melmelor.util;

import android.os.Looper;
import android.widget.Toast;

import com.melmelor.MyApp;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Logger {

    private static class SingleTonHolder{
        private static final Logger INSTANCE = new Logger();
    }

    /**
     * Each call resets the separator and tag, so split(...) and tag(...) last only until the next
     * INSTANCE() call; the instance is shared by all callers.
     */
    public static Logger INSTANCE(){
        SingleTonHolder.INSTANCE.split = " ";
        SingleTonHolder.INSTANCE.subTag = "";
        return SingleTonHolder.INSTANCE;
    }

    private String split = " ";
    private String subTag = "";

    private static final String TAG = "TPView";
    public Logger split(String split){
        this.split = split;
        return this;
    }

    public Logger tag(String tag){
        this.subTag = tag;
        return this;
    }

    /**
     * Every argument is followed by the separator, and the final deleteCharAt removes one
     * character, so only a one-character separator is fully stripped; e.g. ("a", 1) with split " "
     * gives "a 1".
     */
    public String parseString(Object... args){
        StringBuilder builder = new StringBuilder();
        for (Object obj:args){
            if (obj instanceof Object[]){
                Object[] os = (Object[])obj;
                builder.append(Arrays.toString(os));
            }else if (obj instanceof Throwable){
                Throwable r = (Throwable)obj;
                builder.append(except(r));
            }else if (obj instanceof List){
                List list = (List) obj;
                builder.append("[");
                for (Object o:list){
                    builder.append(o.toString());
                    builder.append(",");
                }
                builder.insert(builder.length()-1,"]");
            }else if (obj instanceof Map){
                Map map = (Map) obj;
                Set set = map.keySet();
                builder.append("{");
                for (Object k:set){
                    builder.append(k);
                    builder.append(":");
                    builder.append(map.get(k));
                    builder.append(",");
                }
                builder.insert(builder.length()-1,"}");
            }else{
                builder.append(obj.toString());
            }
            builder.append(split);
        }
        builder.deleteCharAt(builder.length()-1);
        return builder.toString();
    }

    public void d(Object...args){
    }

    public void i(Object...args){
    }

    public void w(Object...args){
    }

    public void e(Object...args){
    }

    public void toast(final Object...args){
        final String text = parseString(args);
        // A Toast has to be shown from the main thread, so other threads hand the work to Sync.ui;
        // the text is formatted first, on the calling thread.
        if (Looper.getMainLooper().isCurrentThread()) {
            Toast.makeText(MyApp.app, text, Toast.LENGTH_SHORT).show();
        }else
            Sync.ui(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(MyApp.app, text, Toast.LENGTH_SHORT).show();
                }
            });
    }

    /**
     * An IOException from close is swallowed, so callers cannot tell whether closing failed.
     */
    public void close(Closeable closeable){
        try {
            closeable.close();
        } catch (IOException ignore) {
        }
    }

    /**
     * Returns an empty string for null; otherwise the stack trace printed into a memory buffer,
     * decoded with the platform default charset.
     */
    private String except(Throwable e) {
        if (e==null)
            return "";
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            e.printStackTrace(new PrintStream(bos));
        } finally {
            close(bos);
        }
        return bos.toString();
    }
}

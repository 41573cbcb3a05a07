/*
 * Loads images and texts kept as classpath resources next to this class and wraps them for
 * Android. getDrawable and resizeImage both decode name + ".png" through loadBitmap, and
 * resizeImage also scales the bitmap. getString reads strings.properties once, on its first call,
 * into a static cache that all later calls share.
 */
package com.baidu.social.R;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * 读取SDK自带的图片和文字资源. They are Java classpath resources beside this class: name.png for
 * an image, and strings.properties (UTF-8) for the texts.
 */
public class DrawableUtils {

    /**
     * Filled by the first getString call and kept for the life of the process. If loading fails it
     * stays as created, so the load is not retried and lookups give null.
     */
    private static Properties strings;

    public static Drawable getDrawable(Context context, String name) {
        return new BitmapDrawable(context.getResources(), loadBitmap(name));
    }

    /**
     * Width and height are target pixels passed to createScaledBitmap, and true asks for filtered
     * scaling.
     */
    public static Drawable resizeImage(Context context, String name, int width, int height) {
        Bitmap scaled = Bitmap.createScaledBitmap(loadBitmap(name), width, height, true);
        return new BitmapDrawable(context.getResources(), scaled);
    }

    /**
     * Synchronized so that two first callers cannot both create and load the cache.
     */
    public static synchronized String getString(Context context, String name) {
        if (strings == null) {
            strings = new Properties();
            try (InputStream in = DrawableUtils.class.getResourceAsStream("strings.properties")) {
                strings.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return strings.getProperty(name);
    }

    /**
     * The resource path is relative to this class's package. An IOException, which here can only
     * come from closing the stream, gives null.
     */
    private static Bitmap loadBitmap(String name) {
        try (InputStream in = DrawableUtils.class.getResourceAsStream(name + ".png")) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
    }
}

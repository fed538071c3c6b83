/*
 * Decodes a 200 response body into a Bitmap and posts it to onSuccess through
 * OkHttp.getDelivery(). Undecodable data becomes an IOException, which the base class turns into
 * onError with code -1.
 */
package me.lanmezo.okhttp.callback;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;

import me.lanmezo.okhttp.OkHttp;

/**
 * CallBack of bitmap
 */
public abstract class BitmapCallback extends OkHttpCallback<Bitmap> {

    @Override
    protected void parseNetWorkResponse() throws IOException {
        // decodeStream gives null for undecodable data, which is reported through onError.
        final Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
        if (null == bitmap) {
            throw new IOException("not an image");
        }
        OkHttp.getDelivery().post(new Runnable() {
            @Override
            public void run() {
                onSuccess(bitmap);
            }
        });
    }
}

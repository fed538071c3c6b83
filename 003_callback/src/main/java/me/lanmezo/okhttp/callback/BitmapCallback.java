package me.lanmezo.okhttp.callback;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;

/**
 * CallBack of bitmap
 */
public abstract class BitmapCallback extends OkHttpCallback<Bitmap> {

    @Override
    protected void parseNetWorkResponse() throws IOException {
        // decodeStream gives null for undecodable data, and onSuccess then receives null on the
        // response thread.
        final Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
        onSuccess(bitmap);
    }
}

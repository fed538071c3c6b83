/*
 * Streams a 200 response body straight into a file, posting throttled onDownload progress and then
 * onSuccess with that file through OkHttp.getDelivery(). The output stream is kept in a field so
 * closeStream can close it together with the response stream. OkHttpCallback calls closeStream
 * after parsing, whether or not parsing threw.
 */
package me.lanmezo.okhttp.callback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import me.lanmezo.okhttp.OkHttp;

import okhttp3.Call;
import okhttp3.Response;

public abstract class FileCallBack extends OkHttpCallback<File> {

    private File file;
    FileOutputStream fileOutputStream = null;

    public FileCallBack(File file) {
        this.file = file;
    }

    /**
     * Creates the directory chain if it is absent, then targets fileName inside it. The mkdirs
     * result is not checked; if the directory cannot be made, opening the FileOutputStream throws
     * later and onError follows.
     */
    public FileCallBack(String fileDir, String fileName) {
        File dir = new File(fileDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        this.file = new File(dir, fileName);
    }

    @Override
    protected void parseNetWorkResponse(Call call, Response response) throws IOException {
        byte[] bytes = new byte[BUFFER_SIZE];
        int length = 0;
        // Creates or truncates the target file; a read that fails midway leaves the partly written
        // file in place.
        fileOutputStream = new FileOutputStream(file);
        contentLength = response.body().contentLength();
        inputStream = response.body().byteStream();
        while ((length = inputStream.read(bytes)) != -1) {
            bytesWritten += length;
            fileOutputStream.write(bytes, 0, length);
            //不频繁发送通知，防止程序无法跟上
            long curTime = System.currentTimeMillis();
            if (curTime - lastRefreshUiTime < MIN_REFRESH_TIME && bytesWritten != contentLength) {
                continue;
            }
            // Milliseconds, forced to at least 1 to avoid dividing by zero; the speed is bytes
            // per second.
            long diffTime = curTime - lastRefreshUiTime;
            if (diffTime == 0) {
                diffTime += 1;
            }
            long diffBytes = bytesWritten - lastWriteBytes;
            //每秒下载的字节数
            final long networkSpeed = diffBytes * 1000 / diffTime;
            final long current = bytesWritten;
            OkHttp.getDelivery().post(new Runnable() {
                @Override
                public void run() {
                    onDownload(current, contentLength, networkSpeed);
                }
            });
            lastRefreshUiTime = System.currentTimeMillis();
            lastWriteBytes = bytesWritten;
        }
        fileOutputStream.flush();
        OkHttp.getDelivery().post(new Runnable() {
            @Override
            public void run() {
                onSuccess(file);
            }
        });
    }

    @Override
    protected void closeStream() throws IOException {
        super.closeStream();
        if (null != fileOutputStream) {
            fileOutputStream.close();
        }
    }

}

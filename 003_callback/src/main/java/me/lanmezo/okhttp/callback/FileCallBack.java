/*
 * Streams a 200 response body into a file in 2048-byte chunks. It posts progress and speed to
 * onDownload about every 300 ms, and again when the written count reaches contentLength, then
 * posts the file to onSuccess. The byte counters and timing marks live in the OkHttpCallback base.
 * The output stream is kept in a field so closeStream, which the base calls after parsing, can
 * close it even if writing failed.
 */
package me.lanmezo.okhttp.callback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import me.lanmezo.okhttp.OkHttp;

/**
 * Callback of file
 */
public abstract class FileCallBack extends OkHttpCallback<File> {

    FileOutputStream fileOutputStream = null;
    private File file;


    /**
     * Only the directories are created here. The file itself is created or truncated when parsing
     * starts.
     */
    public FileCallBack(String fileDir, String fileName) {
        File dir = new File(fileDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        this.file = new File(dir, fileName);
    }

    @Override
    protected void parseNetWorkResponse() throws IOException {
        byte[] bytes = new byte[2048];
        int length = 0;
        fileOutputStream = new FileOutputStream(file);
        while ((length = inputStream.read(bytes)) != -1) {
            bytesWritten += length;
            fileOutputStream.write(bytes, 0, length);
            // lastRefreshUiTime starts at 0, so the first chunk always passes the 300 ms check.
            long curTime = System.currentTimeMillis();
            // 每 300ms 或写完时才刷新进度
            if (!(curTime - lastRefreshUiTime >= 300 || bytesWritten == contentLength)) {
                continue;
            }
            // Milliseconds, and 0 is raised to 1 to avoid dividing by zero.
            long diffTime = curTime - lastRefreshUiTime;
            if (diffTime == 0) {
                diffTime += 1;
            }
            long diffBytes = bytesWritten - lastWriteBytes;
            // Speed is in bytes per second. For example, 60000 bytes in 300 ms gives 60000 * 1000
            // / 300 = 200000.
            final long networkSpeed = diffBytes * 1000 / diffTime;
            // Fixed now, as bytesWritten moves on before the posted task runs.
            final long current = bytesWritten;
            OkHttp.getDelivery().post(new Runnable() {
                @Override
                public void run() {
                    onDownload(current, contentLength, networkSpeed);
                }
            });
            // Both marks move forward so the next interval measures only the bytes written after
            // this update.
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
        // Unset when the file could not be opened
        if (null != fileOutputStream) {
            fileOutputStream.close();
        }
    }

}

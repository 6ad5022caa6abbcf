/*
 * Screen that downloads a package from the "url" extra and hands it to the system installer.
 * download queues an OkHttp request whose callback runs off the main thread. The callback copies
 * the body through ProgressResponseBody into a fixed file under the app's external files
 * directory, and each read reports through ProgressListener to the progress bar and percent text
 * via runOnUiThread. When the copy completes, installApk opens the file through a FileProvider
 * content URI. Errors show a long toast; errors after a response arrives, and a missing installer,
 * also close the screen.
 */
package yesss.affair.View.Public;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

import yesss.affair.R;
import yesss.affair.Service.Common.typeConvert;

public class frmDownloadApk extends basicActivity {
    ProgressBar downloadProgressBar;
    TextView txtView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frm_download_apk);
        downloadProgressBar = (ProgressBar) findViewById(R.id.downloadProgressBar);
        txtView = (TextView) findViewById(R.id.txtView);

        String url = typeConvert.ToString(getIntent().getExtras().getString("url"));
        // An empty URL starts no download and leaves the screen in its initial state.
        if (!url.isEmpty())
            download(url);
    }

    private void download(String url) {
        OkHttpClient okHttpClient = new OkHttpClient();
        Request request = new Request.Builder().url(url).build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //异步请求
            okHttpClient.newCall(request).enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // A network failure before any response only shows a toast; the screen stays
                    // open.
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(frmDownloadApk.this, "下载出错了:" + e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        // A non-2xx status closes the response and throws, so the outer catch
                        // shows the status line in a toast and closes the screen.
                        if (!response.isSuccessful()) {
                            response.close();
                            throw new IOException("Unexpected code " + response);
                        }
                        ResponseBody body = response.body();
                        if (body == null) {
                            return;
                        }
                        ProgressResponseBody progressResponseBody = new ProgressResponseBody(body, new ProgressListener() {
                            @Override
                            public void update(long bytesRead, long contentLength, boolean done) {
                                // For example, 512 of 2048 bytes gives 25. With an unknown length
                                // (-1) the bar shows 0 until the final read reports done, then
                                // shows 100.
                                int progress = contentLength == -1 ? (done ? 100 : 0) : (int) (bytesRead * 100.0f / contentLength);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        downloadProgressBar.setProgress(progress);
                                        txtView.setText(progress + " %");
                                    }
                                });
                            }
                        });

                        // The file name is the same each time, and FileOutputStream truncates, so
                        // a new download replaces the previous file.
                        final File apkFile = new File(getExternalFilesDir(null), "Yesss_temp.apk");

                        // Reading byteStream pulls data through the counting source, which drives
                        // the progress callbacks; both streams close even on error.
                        try (InputStream in = progressResponseBody.byteStream();
                             FileOutputStream out = new FileOutputStream(apkFile)) {
                            byte[] buffer = new byte[2048];
                            int length;
                            while ((length = in.read(buffer)) != -1) {
                                out.write(buffer, 0, length);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            // Rethrown so the outer catch reports the error and installApk is
                            // skipped.
                            throw e;
                        }
                        // Runs on the callback thread, and only after the file is fully written
                        // and closed.
                        installApk(apkFile);
                    } catch (final Exception e) {
                        // 异常处理
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(frmDownloadApk.this, "下载出错了:" + e.getMessage(), Toast.LENGTH_LONG).show();
                                finish();
                            }
                        });
                    }
                }
            });
        }

    }

    /**
     * Wraps a response body and reports the running total of bytes read to a ProgressListener;
     * content type, length and close go straight to the wrapped body.
     */
    public class ProgressResponseBody extends ResponseBody {
        private final ResponseBody responseBody;
        private final ProgressListener progressListener;
        private BufferedSource bufferedSource;

        public ProgressResponseBody(ResponseBody responseBody, ProgressListener progressListener) {
            this.responseBody = responseBody;
            this.progressListener = progressListener;
        }

        @Override
        public MediaType contentType() {
            return responseBody.contentType();
        }

        @Override
        public long contentLength() {
            return responseBody.contentLength();
        }

        @Override
        public BufferedSource source() {
            // Built once and cached, so every read goes through the same counting wrapper and the
            // running total is kept.
            if (bufferedSource == null) {
                bufferedSource = Okio.buffer(source(responseBody.source()));
            }
            return bufferedSource;
        }

        private Source source(Source source) {
            return new ForwardingSource(source) {
                long totalBytesRead = 0L;

                @Override
                public long read(Buffer sink, long byteCount) throws IOException {
                    long bytesRead = super.read(sink, byteCount);
                    // At end of stream read returns -1, which adds nothing; that final call is
                    // reported with done set to true.
                    totalBytesRead += bytesRead != -1 ? bytesRead : 0;
                    // Called on every read, on the reading thread, so the listener must switch
                    // threads itself, as download does with runOnUiThread.
                    progressListener.update(totalBytesRead, responseBody.contentLength(), bytesRead == -1);
                    return bytesRead;
                }
            };
        }

        @Override
        public void close() {
            responseBody.close();
        }
    }

    interface ProgressListener {
        void update(long bytesRead, long contentLength, boolean done);
    }

    private void installApk(File apkFile) {
        // 生成安装apk的uri
        Uri apkUri = FileProvider.getUriForFile(this, "yesss.affair.fileprovider", apkFile);
        // 拿到Intent
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // 设置真实文件相对应的url
        intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        // 赋予访问uri的权限
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The authority string must equal the one the FileProvider is registered under, or
        // getUriForFile throws.
        try {
            startActivity(intent);
        } catch (android.content.ActivityNotFoundException e) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(frmDownloadApk.this, "无法安装 APK" + e.getMessage(), Toast.LENGTH_LONG).show();
                    finish();
                }
            });
        }
    }
}

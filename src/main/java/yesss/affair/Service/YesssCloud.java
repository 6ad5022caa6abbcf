/*
 * Sends each cloud operation as a form POST through one private helper. The helper runs the
 * blocking OkHttp call on a new thread and reports back through the caller's Handler. The public
 * methods differ only in the path name and form fields, and every string field goes through
 * typeConvert.ToString before it is added. The progress overlay belongs to the activity passed to
 * the constructor.
 */
package yesss.affair.Service;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import yesss.affair.Common.Constant.basicConstant;
import yesss.affair.Common.Function.progressBar;
import yesss.affair.R;
import yesss.affair.Service.Common.typeConvert;

/**
 * 云服务客户端。每个调用在后台线程以 HTTP POST (表单字段) 请求服务地址 (资源 cloud_server_url) 下的同名路径，
 * 回复文本经 Message 交给 Handler: arg1 = Service_Success, obj = 回复; 或 arg1 = Service_Failed, obj = 错误信息。
 * IsBackground 为 false 时，请求前显示 progressBar，回复时隐藏。
 */
public class YesssCloud {
    /**
     * Read when a request starts, so changing it later does not affect requests already sent.
     */
    public boolean IsBackground = false;

    /**
     * One client is shared by all instances, so its connection pool and dispatcher threads are
     * reused across calls.
     */
    static OkHttpClient client = new OkHttpClient();
    Activity m_activity;
    String m_url;

    public YesssCloud(Activity activity) {
        m_activity = activity;
        // Path names are appended to this text directly, so the configured URL must end with a
        // separator.
        m_url = activity.getString(R.string.cloud_server_url);
    }

    public void GetSponsorLink(Handler handler) {
        post("GetSponsorLink", new FormBody.Builder(), handler);
    }

    //回复: 版本|下载地址|说明
    public void CheckUpdate(String version, Handler handler) {
        post("CheckUpdate", new FormBody.Builder().add("version", typeConvert.ToString(version)), handler);
    }

    //回复: GetVersionResult 的 JSON
    public void CheckUpdateV2(String version, Handler handler) {
        post("CheckUpdateV2", new FormBody.Builder().add("version", typeConvert.ToString(version)), handler);
    }

    //回复: 成功为 S
    public void Suggest(String content, String contact, String author, String fVersion, Handler handler) {
        post("Suggest", new FormBody.Builder()
                .add("content", typeConvert.ToString(content))
                .add("contact", typeConvert.ToString(contact))
                .add("author", typeConvert.ToString(author))
                .add("fVersion", typeConvert.ToString(fVersion)), handler);
    }

    //回复: [S]+CloudObject 的 JSON, 或 [E]+错误信息
    public void DownLoad(String privateCode, Handler handler) {
        post("DownLoad", new FormBody.Builder().add("privateCode", typeConvert.ToString(privateCode)), handler);
    }

    //回复: 成功为空串, 否则为错误信息
    public void Upload(String privateCode, int deadLine, String json, Handler handler) {
        post("Upload", new FormBody.Builder()
                .add("privateCode", typeConvert.ToString(privateCode))
                .add("deadLine", String.valueOf(deadLine))
                .add("json", typeConvert.ToString(json)), handler);
    }

    public void GetData(String code, Handler handler) {
        post("GetData", new FormBody.Builder().add("code", typeConvert.ToString(code)), handler);
    }

    private void post(String path, FormBody.Builder form, final Handler handler) {
        // Captured in a final local so the worker thread uses the value from when the request
        // started.
        final boolean showProgress = !IsBackground;
        if (showProgress) progressBar.show(m_activity);
        final Request request = new Request.Builder().url(m_url + path).post(form.build()).build();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // obtainMessage binds the message to this handler, so sendMessage delivers it on
                // the handler's own thread.
                final Message msg = handler.obtainMessage();
                // try-with-resources closes the response on both success and failure, which
                // releases the connection.
                try (Response response = client.newCall(request).execute()) {
                    // Non-2xx replies go to the failure branch; for example, a 500 reply becomes
                    // failure text ending in HTTP 500.
                    if (!response.isSuccessful()) throw new Exception("HTTP " + response.code());
                    msg.obj = response.body().string();
                    msg.arg1 = basicConstant.Service_Success;
                } catch (Exception ex) {
                    msg.obj = "网络错误:" + ex.getMessage();
                    msg.arg1 = basicConstant.Service_Failed;
                }
                // Background calls skip the hop to the UI thread because there is no overlay to
                // hide.
                if (!showProgress) {
                    handler.sendMessage(msg);
                    return;
                }
                // Hiding the overlay touches views, so it runs on the UI thread, and the handler
                // is messaged only after that.
                m_activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.hide();
                        handler.sendMessage(msg);
                    }
                });
            }
        }).start();
    }
}

/*
 * Bridges HTTP work requested over a Bluetooth link to the network and sends the results back to
 * the device. Callers submit an HttpRequestBean through requestHttp, which posts it to a Handler
 * on a dedicated looper thread. The message code selects one of three paths: a plain HTTP call, a
 * file download, or a JavaScript pass in a WebView that rewrites the payload into a new request
 * and resubmits it. Network helpers post their results back to the same Handler, which encodes
 * them and answers through BleMsgManager. The singleton needs a Context from init, and reInitJs
 * must have built the WebView before any 0x80–0x86 request can run.
 */
package com.pellanex.sdk.core.device.bt.http;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.NonNull;

import com.pellanex.sdk.common.utils.ByteTools;
import com.pellanex.sdk.core.device.bt.BleMsgManager;
import com.pellanex.sdk.core.device.bt.FileManage;
import com.pellanex.sdk.utils.BleDataTool;
import com.pellanex.sdk.utils.SobLog;

public class HttpClientManage {

    //HTTP模组
    /**
     * 0x00：           GET
     * 0x01：           POST
     * 0x02：           PUT
     * 0x03：           HEAD
     * 0x04：           OPTIONS
     * 0x05：           PATCH
     * 0x06：           DELETE
     * 0x40：           http文件下载
     * 0x41：           http文件下载(自定义)
     * 0x80：           GET(自定义js,前提需要先设置http自定义js实现方式)
     * 0x81：           POST(自定义js,前提需要先设置http自定义js实现方式)
     * 0x82：           PUT(自定义js,前提需要先设置http自定义js实现方式)
     * 0x83：           HEAD(自定义js,前提需要先设置http自定义js实现方式)
     * 0x84：           OPTIONS(自定义js,前提需要先设置http自定义js实现方式)
     * 0x85：           PATCH(自定义js,前提需要先设置http自定义js实现方式)
     * 0x86：           DELETE(自定义js,前提需要先设置http自定义js实现方式)
     */


    public static String TAG = "HttpClientManage";

    /**
     * Double-checked locking in getInstance relies on this field being volatile, so another thread
     * never sees a partly constructed instance.
     */
    public static volatile HttpClientManage sInstance;
    public HttpLooperThread mHttpLooperThread;
    /**
     * Stays null until the looper thread's run has created it, so requestHttp and reInitJs
     * silently drop anything sent before then.
     */
    public Handler mHttpHandle;
    public HttpRequestBean finalHttpRequestBean;

    public static final int MSG_HTTPRESPONES = 1001;
    public static final int MSG_HTTP_DOWNLOAD = 1002;
    public static final int MSG_HTTP_INITJS = 1003;
    public static final int MSG_HTTP_JS_DOWNLOAD = 1004;
    public static final int MSG_DOWNLOAD_JSFILE = 1005;
    /**
     * Posted with a delay and re-posted on each download progress tick; if 60 seconds pass with no
     * tick and no completion, the file transfer is ended through sendFileOver(1).
     */
    public static final int MSG_HTTP_DOWNLOAD_TIMEOUT = 1006;

    public boolean isAddJs = false;

    /**
     * Only InitJsAsyncTask builds this, on the UI thread; while it is null, 0x80–0x86 requests
     * return without effect.
     */
    public WebView reqWeb;
    public Context mContext;
    public byte[] httpJsData;

    public String js_local_path = "/android_asset/ble_analyze.js";
    /**
     * Read once from the "deviceAuthInfo" preferences when the looper thread starts, then passed
     * to the page's addScript each time a page finishes loading.
     */
    public String HttpJsPath;


    public static HttpClientManage getInstance() {
        if (sInstance == null) {
            synchronized (HttpClientManage.class) {
                if (sInstance == null) {
                    sInstance = new HttpClientManage();
                }
            }
        }
        return sInstance;
    }


    /**
     * Only the first call starts the looper thread; later calls just replace the Context that
     * later WebViews are built with.
     */
    public void init(Context context) {
        this.mContext = context;
        if (mHttpLooperThread == null) {
            mHttpLooperThread = new HttpLooperThread();
            mHttpLooperThread.start();
        }
    }


    public void reInitJs() {

        if (mHttpHandle == null) {
            return;
        }
        mHttpHandle.sendEmptyMessage(MSG_HTTP_INITJS);

    }

    /**
     * The bean's dataType becomes the message code, so it must be one of the codes handled below;
     * any other code falls through the switch and is ignored.
     */
    public synchronized void requestHttp(HttpRequestBean bean) {
        if (mHttpHandle == null) {
            return;
        }

        Message msg = new Message();
        msg.what = bean.getDataType();
        msg.obj = bean;
        mHttpHandle.sendMessage(msg);
    }

    public class HttpLooperThread extends Thread {
        private HttpLooperThread() {
        }

        @Override
        public void run() {
            // Looper.prepare must come before the no-argument Handler is created, so that the
            // Handler binds to this thread's queue instead of throwing for lack of a Looper.
            Looper.prepare();
            mHttpHandle = new Handler() {
                @Override
                public void handleMessage(@NonNull Message msg) {
                    super.handleMessage(msg);
                    // Not every message carries a request bean (responses carry a String)
                    HttpRequestBean bean = null;
                    try {
                        bean = (HttpRequestBean) msg.obj;
                    } catch (Exception e) {
                    }
                    // Codes 0x00–0x06 go straight to HttpUtil, 0x80–0x86 pass through the page
                    // script first, 0x40 and 0x41 start downloads, and the 1001–1006 codes are
                    // this class's own messages posted back to the same Handler.
                    switch (msg.what) {
                        case 0x00:
                        case 0x01:
                        case 0x02:
                        case 0x03:
                        case 0x04:
                        case 0x05:
                        case 0x06:
                            if (null == bean) {
                                return;
                            }
                            // HttpUtil is handed this Handler and MSG_HTTPRESPONES, so its result
                            // returns as that message on this thread.
                            HttpUtil.CallHttp(MSG_HTTPRESPONES, bean, mHttpHandle);
                            break;
                        case 0x80:
                        case 0x81:
                        case 0x82:
                        case 0x83:
                        case 0x84:
                        case 0x85:
                        case 0x86:
                            if (null == bean || null == reqWeb) {
                                return;
                            }
                            // These fields hand the payload and the request to ReqJsAsyncTask,
                            // which copies them when it is created.
                            httpJsData = bean.getDatas();
                            finalHttpRequestBean = bean;
                            new ReqJsAsyncTask().execute();
                            break;
                        case 0x40:
                            if (null == bean) {
                                return;
                            }
                            SobLog.d(TAG, "0x40--" + bean.toString());
                            HttpUtil.DoDownLoad(MSG_HTTP_DOWNLOAD, bean, mHttpHandle);
                            // Each progress update restarts the 60-second timeout, so only a
                            // stall, not a long download, ends the transfer.
                            HttpUtil.setOnDownloadProgress(new HttpUtil.OnDownloadProgress() {
                                @Override
                                public void onProgressChange(int percent) {
                                    mHttpHandle.removeMessages(MSG_HTTP_DOWNLOAD_TIMEOUT);
                                    mHttpHandle.sendEmptyMessageDelayed(MSG_HTTP_DOWNLOAD_TIMEOUT, 60 * 1000);
                                }
                            });
                            // Tells the device the download has begun before any completion
                            // message can arrive on this thread.
                            sendStartDownLoad(bean);
                            break;

                        case 0x41:
                            if (null == bean) {
                                return;
                            }
                            SobLog.d(TAG, "0x41--" + bean.toString());
                            // Differs from 0x40 only in the completion code passed in, and both
                            // completion codes are handled by the same case below.
                            HttpUtil.DoDownLoad(MSG_HTTP_JS_DOWNLOAD, bean, mHttpHandle);
                            HttpUtil.setOnDownloadProgress(new HttpUtil.OnDownloadProgress() {
                                @Override
                                public void onProgressChange(int percent) {
                                    mHttpHandle.removeMessages(MSG_HTTP_DOWNLOAD_TIMEOUT);
                                    mHttpHandle.sendEmptyMessageDelayed(MSG_HTTP_DOWNLOAD_TIMEOUT, 60 * 1000);
                                }
                            });
                            sendStartDownLoad(bean);
                            break;
                        case MSG_HTTPRESPONES:
                            // arg1 is the request id and arg2 a status. The status becomes one
                            // byte, written as two hex characters ahead of the response, which is
                            // itself treated as hex text. For example, status 0 with response
                            // "4142" gives "004142", sent as bytes 00 41 42.
                            int id = msg.arg1;
                            int state = msg.arg2;
                            String response = (String) msg.obj;
                            StringBuffer stringBuffer = new StringBuffer();
                            stringBuffer.append(ByteTools.byteArrToHex(ByteTools.little_intToByte(state, 1))).append(response);
                            BleMsgManager.getInstance().sendAnswerMsgNoEncryption(67, id, ByteTools.hexToByteArr(stringBuffer.toString()));
                            break;
                        case MSG_HTTP_DOWNLOAD:
                        case MSG_HTTP_JS_DOWNLOAD:
                            // Any completion cancels the pending timeout before its result is
                            // handled.
                            mHttpHandle.removeMessages(MSG_HTTP_DOWNLOAD_TIMEOUT);
                            // Status 3001 means obj holds a saved file path, which is handed to
                            // FileManage instead of answering. Any other status answers with the
                            // hex string stored under "reqAck".
                            if (msg.arg2 == 3001) {
                                String filePath = (String) msg.obj;
                                FileManage.getInstance().sendFileToDevice(filePath);
                                return;
                            }
                            String msgs = msg.getData().getString("reqAck");
                            BleMsgManager.getInstance().sendAnswerMsgNoEncryption(67, msg.arg1, ByteTools.hexToByteArr(msgs));
                            break;

                        case MSG_HTTP_INITJS:
                            new InitJsAsyncTask().execute();
                            break;
                        case MSG_HTTP_DOWNLOAD_TIMEOUT:
                            SobLog.d(TAG, "-----MSG_HTTP_DOWNLOAD_TIMEOUT---------");
                            FileManage.getInstance().sendFileOver(1);
                            break;

                    }
                }
            };
            // Read after the Handler exists but before loop starts, so HttpJsPath is set before
            // any queued message is processed.
            SharedPreferences preferences = mContext.getSharedPreferences("deviceAuthInfo", Context.MODE_PRIVATE);
            HttpJsPath = preferences.getString("HttpJsPath", null);
            SobLog.d(TAG, "HttpJsPath==> " + HttpJsPath);
            Looper.loop();
        }
    }

    /**
     * Does no background work; it is used so that onPostExecute runs evaluateJavascript on the UI
     * thread, which WebView calls require.
     */
    public class ReqJsAsyncTask extends AsyncTask<Void, Void, Void> {
        private final byte[] jsData = httpJsData;
        private final HttpRequestBean reqBean = finalHttpRequestBean;

        private ReqJsAsyncTask() {
        }

        @Override
        public Void doInBackground(Void... voids) {
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The payload reaches the page's doJsHttp as a hex string, and the script's return
            // value arrives in onReceiveValue as JSON text.
            reqWeb.evaluateJavascript("javascript:doJsHttp('" + ByteTools.byteArrToHex(jsData) + "')", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    SobLog.d(TAG, "onReceiveValue--value--" + value);
                    if (!TextUtils.isEmpty(value)) {
                        // Removes double quotes, square brackets and spaces from the returned
                        // text, leaving a bare hex string.
                        value = value.replaceAll("[\"\\[ \\]]", "");
                        SobLog.d(TAG, "onReceiveValue--data--" + value);
                        // Empty results, the text null, and results shorter than ten characters
                        // are dropped. Otherwise the first two characters are skipped and the rest
                        // is parsed as a new request.
                        if (!TextUtils.isEmpty(value) && !value.equals("null") && value.length() >= 10) {
                            HttpRequestBean newHttpRequestBean = BleDataTool.analysisHttp(ByteTools.hexToByteArr(value.substring(2, value.length())));
                            // The new request keeps the original id so the device's answer matches
                            // its request. requestHttp then routes it by the dataType that the
                            // script produced.
                            newHttpRequestBean.setId(reqBean.getId());
                            SobLog.d(TAG, "js result--" + newHttpRequestBean.toString());
                            requestHttp(newHttpRequestBean);
                        }
                    }
                }
            });
        }
    }

    /**
     * Builds the request WebView in onPostExecute, on the UI thread; any earlier one is destroyed
     * first so only one page is live.
     */
    public class InitJsAsyncTask extends AsyncTask<Void, Void, Void> {
        private InitJsAsyncTask() {
        }

        @Override
        public Void doInBackground(Void... voids) {

            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            try {
                SobLog.d(TAG, "init reqWeb");
                WebView webView = new WebView(mContext);
                webView.destroy();
            } catch (Exception e) {
                SobLog.d(TAG, "init reqWeb error==> " + e.getMessage());
                e.printStackTrace();
            }
            if (reqWeb != null) {
                reqWeb.destroy();
            }
            reqWeb = new WebView(mContext);
            // Cleared before the page loads, so that onProgressChanged below injects the script
            // into this new page.
            isAddJs = false;
            reqWeb.loadUrl("file:///android_asset/httpbyjs.html");
            WebSettings webSettings = reqWeb.getSettings();
            webSettings.setJavaScriptEnabled(true);
            reqWeb.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    super.onProgressChanged(view, newProgress);
                    // isAddJs is reset for each new page, so addScript is injected once per page,
                    // including after reInitJs builds a new page.
                    if (newProgress == 100 && !isAddJs) {
                        SobLog.d(TAG, "reqWeb--addScript--");
                        isAddJs = true;
                        reqWeb.evaluateJavascript("javascript:addScript('file://" + HttpJsPath + "')", new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String value) {

                            }
                        });
                    }
                }

                @Override
                public void onConsoleMessage(String message, int lineNumber, String sourceID) {
                    SobLog.show(TAG, "httpJS---" + message);
                }
            });
        }
    }

    /**
     * Incremented before each use, so the first id sent is 1; it is never reset while this
     * instance lives.
     */
    public int downloadId = 0;

    /**
     * Sends the device a start frame for a download: the one-byte data type, status 3000 in four
     * bytes, a two-byte length of the id text, then the id text. For the first download the id is
     * "1", so the frame is 1 + 4 + 2 + 1 = 8 bytes, answered under the request's id.
     */
    public final void sendStartDownLoad(HttpRequestBean bean) {
        downloadId++;
        String downId = downloadId + "";
        byte[] dataType = ByteTools.int2Bytes(bean.getDataType(), 1);
        byte[] startStatus = ByteTools.little_intToByte(3000, 4);
        byte[] downLoadId_length = ByteTools.little_intToByte(downId.length(), 2);
        byte[] downLoadId = downId.getBytes();
        byte[] header = ByteTools.addBytes(dataType, startStatus);
        byte[] otherData = ByteTools.addBytes(downLoadId_length, downLoadId);
        byte[] frame = ByteTools.addBytes(header, otherData);
        BleMsgManager.getInstance().sendAnswerMsgNoEncryption(67, bean.getId(), frame);
    }
}

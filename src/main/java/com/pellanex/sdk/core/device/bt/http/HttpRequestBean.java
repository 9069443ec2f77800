/*
 * Holds one HTTP request as decoded from, or rewritten for, the Bluetooth link, and travels to
 * HttpClientManage as a Handler message. Its dataType picks the branch there, and id is echoed
 * into the answers sent back to the device. datas is the raw payload handed to the page script for
 * 0x80–0x86 requests. Fields are public and the message holds the bean itself, so changing a bean
 * after requestHttp also changes what the handler sees.
 */
package com.pellanex.sdk.core.device.bt.http;

import java.util.Arrays;

public class HttpRequestBean {
    //模块类型
    public int dataType;

    public String method;
    public String url;
    public String head;
    public String body;

    public String fileName;
    public String filePath;

    /**
     * In the script branches this is passed to the page's doJsHttp as hex text.
     */
    public byte[] datas;

    /**
     * Copied onto a script-rewritten request, so its answer still carries the device's original
     * id.
     */
    public int id;

    public static final String METHOD_GET = "GET";
    public static final String METHOD_POST = "POST";
    public static final String METHOD_PUT = "PUT";
    public static final String METHOD_HEAD = "HEAD";
    public static final String METHOD_OPTIONS = "OPTIONS";
    public static final String METHOD_PATCH = "PATCH";
    public static final String METHOD_DELETE = "DELETE";
    public static final String METHOD_DOWNLOAD = "FILEDOWNLOAD";

    public static final String METHOD_JS_GET = "JS_GET";
    public static final String METHOD_JS_POST = "JS_POST";
    public static final String METHOD_JS_PUT = "JS_PUT";
    public static final String METHOD_JS_HEAD = "JS_HEAD";
    public static final String METHOD_JS_OPTIONS = "JS_OPTIONS";
    public static final String METHOD_JS_PATCH = "JS_PATCH";
    public static final String METHOD_JS_DELETE = "JS_DELETE";
    public static final String METHOD_JS_DOWNLOAD = "JS_FILEDOWNLOAD";

    public int getDataType() {
        return dataType;
    }

    public String getMethod() {
        return method;
    }

    public String getUrl() {
        return url;
    }

    public String getBody() {
        return body;
    }

    public String getHead() {
        return head;
    }

    public int getId() {
        return id;
    }

    public byte[] getDatas() {
        return datas;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setHead(String head) {
        this.head = head;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setDatas(byte[] datas) {
        this.datas = datas;
    }

    @Override
    public String toString() {
        // datas is printed with Arrays.toString as signed decimal bytes, so bytes 0x0A and 0xFF
        // print as [10, -1]. Beans are logged this way before downloads and after script rewrites.
        return "HttpRequestBean{" +
                "dataType=" + dataType +
                ", method='" + method + '\'' +
                ", url='" + url + '\'' +
                ", head='" + head + '\'' +
                ", body='" + body + '\'' +
                ", fileName='" + fileName + '\'' +
                ", filePath='" + filePath + '\'' +
                ", datas=" + Arrays.toString(datas) +
                ", id=" + id +
                '}';
    }
}

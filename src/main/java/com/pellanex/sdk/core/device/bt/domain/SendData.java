/*
 * Mutable holder for a sid string, a data string and a long ver. The constructor sets only sid and
 * data, so ver stays 0 until setVer is called.
 */
package com.pellanex.sdk.core.device.bt.domain;

public class SendData {
    /**
     * The fields are public, so code can change them directly as well as through the setters.
     */
    public String sid;
    public String data;
    public long ver;

    public SendData(String sid,String data){
        this.sid=sid;
        this.data=data;
    }

    public String getData() {
        return data;
    }

    public String getSid() {
        return sid;
    }

    public long getVer() {
        return ver;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public void setVer(long ver) {
        this.ver = ver;
    }

    @Override
    public String toString() {
        return "SendData{" +
                "sid='" + sid + '\'' +
                ", data='" + data + '\'' +
                ", ver=" + ver +
                '}';
    }
}

/*
 * Serializable bean of four strings and one long, read and written through plain getters and
 * setters that do no checks.
 */
package com.pellanex.sdk.core.device.bt.entity;

import java.io.Serializable;

/**
 * Every field is a String or a long, so default Java serialization writes all of them. A field of
 * a non-serializable type added here would make writing fail with NotSerializableException.
 */
public class AuthCache implements Serializable {

    public String sign2;
    public long expiretime;
    public String ds;
    public String token;
    public String timestamp2;

    public String getDs() {
        return ds;
    }

    public long getExpiretime() {
        return expiretime;
    }

    public String getSign2() {
        return sign2;
    }

    public String getTimestamp2() {
        return timestamp2;
    }

    public String getToken() {
        return token;
    }

    public void setDs(String ds) {
        this.ds = ds;
    }

    public void setExpiretime(long expiretime) {
        this.expiretime = expiretime;
    }

    public void setSign2(String sign2) {
        this.sign2 = sign2;
    }

    public void setTimestamp2(String timestamp2) {
        this.timestamp2 = timestamp2;
    }

    public void setToken(String token) {
        this.token = token;
    }
}

package com.pellanex.sdk.core.model;

/**
 * Upload policy for the object store: the form fields of a signed POST. path is the key prefix
 * and host the upload host, without scheme.
 */
public class TosPolicyBean {

    public String path;
    public String host;
    public String policy;
    public String algorithm;
    public String credential;
    public String date;
    public String signature;

    public String getPath() {
        return path;
    }

    public String getHost() {
        return host;
    }

    public String getPolicy() {
        return policy;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public String getCredential() {
        return credential;
    }

    public String getDate() {
        return date;
    }

    public String getSignature() {
        return signature;
    }
}

/*
 * Holds the payload of one server-sent event, with one field for each key of the JSON sample in
 * the class comment. code, msg and failReason report status, llmResponse carries model text, and
 * contextId ties the event to a conversation context. Values arrive through the setters or direct
 * field writes, and toString prints every field for logging.
 */
package com.pellanex.sdk.req;

/**
 * Server-Sent Events
 * <pre>
 * {
 *     "code": 0,
 *     "msg": "",
 *     "failReason": "",
 *     "requestId": "",
 *     "llmResponse": "",
 *     "complete": true,
 *     "contextId": "",
 *     "inputToken": 0,
 *     "outputToken": 0
 * }
 * </pre>
 */
public class AsrSse {

    /**
     * Response Status Code
     */
    public int code;

    /**
     * Response message
     */
    public String msg;

    /**
     * Error Reason
     */
    public String failReason;

    /**
     * Request identification
     */
    public String requestId;

    /**
     * LLM large model response content
     */
    public String llmResponse;

    /**
     * Whether it has ended
     */
    public boolean complete;

    /**
     * The ID of the conversation context
     */
    public String contextId;

    /**
     * Token counts for the inputToken and outputToken keys; both read 0 when never set.
     */
    public int inputToken;
    public int outputToken;

    /**
     * Returns the status code, which is 0 until set.
     */
    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public String getFailReason() {
        return failReason;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getLlmResponse() {
        return llmResponse;
    }

    /**
     * Reads the complete flag, which is false until set.
     */
    public boolean isComplete() {
        return complete;
    }

    public String getContextId() {
        return contextId;
    }

    public int getInputToken() {
        return inputToken;
    }

    public int getOutputToken() {
        return outputToken;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setFailReason(String failReason) {
        this.failReason = failReason;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public void setLlmResponse(String llmResponse) {
        this.llmResponse = llmResponse;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    public void setContextId(String contextId) {
        this.contextId = contextId;
    }

    public void setInputToken(int inputToken) {
        this.inputToken = inputToken;
    }

    public void setOutputToken(int outputToken) {
        this.outputToken = outputToken;
    }

    @Override
    public String toString() {
        // Builds a debug string by concatenation: string fields are wrapped in single quotes, a
        // null one prints as the text null, and llmResponse is included whole, so a long response
        // gives a long string.
        return "AsrSse{" +
                "code=" + code +
                ", msg='" + msg + '\'' +
                ", failReason='" + failReason + '\'' +
                ", requestId='" + requestId + '\'' +
                ", llmResponse='" + llmResponse + '\'' +
                ", complete=" + complete +
                ", contextId='" + contextId + '\'' +
                ", inputToken=" + inputToken +
                ", outputToken=" + outputToken +
                '}';
    }
}

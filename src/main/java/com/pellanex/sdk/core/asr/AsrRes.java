/*
 * Gson data model for one streamed speech-recognition response, holding status code, recognized
 * text, language, request id and sequence, plus per-speaker segments, a translation result and a
 * text-to-speech piece. Every field read from the wire is boxed, so an absent JSON key leaves it
 * null rather than zero or false. isLastPackage is the only primitive, unannotated field and
 * defaults to false. SpeakerResultDTO adds value equality and a normalized fingerprint string for
 * comparing segments.
 */
package com.pellanex.sdk.core.asr;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Objects;

public class AsrRes {
    @SerializedName("code")
    public Integer code;
    @SerializedName("definite")
    public Boolean definite;
    @SerializedName("definiteIndex")
    public Integer definiteIndex;
    @SerializedName("language")
    public String language;
    @SerializedName("msg")
    public String msg;
    @SerializedName("requestId")
    public String requestId;
    @SerializedName("sequence")
    public Integer sequence;
    @SerializedName("speakerResult")
    public List<SpeakerResultDTO> speakerResult;
    @SerializedName("textResult")
    public String textResult;
    @SerializedName("translateResult")
    public TranslateResultDTO translateResult;
    @SerializedName("ttsResult")
    public TtsResultDTO ttsResult;

    /**
     * Unlike the annotated wire fields this one is a primitive, so it starts as false rather than
     * null.
     */
    public boolean isLastPackage;

    public boolean isLastPackage() {
        return isLastPackage;
    }

    public void setLastPackage(boolean lastPackage) {
        isLastPackage = lastPackage;
    }

    public Integer getCode() {
        return code;
    }

    public void setCode(Integer code) {
        this.code = code;
    }

    /**
     * getDefinite and isDefinite return the same boxed value, which is null when the key was
     * missing, so unboxing it into a boolean would throw NullPointerException.
     */
    public Boolean getDefinite() {
        return definite;
    }

    public void setDefinite(Boolean definite) {
        this.definite = definite;
    }

    public Integer getDefiniteIndex() {
        return definiteIndex;
    }

    public void setDefiniteIndex(Integer definiteIndex) {
        this.definiteIndex = definiteIndex;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public Integer getSequence() {
        return sequence;
    }

    public void setSequence(Integer sequence) {
        this.sequence = sequence;
    }

    public List<SpeakerResultDTO> getSpeakerResult() {
        return speakerResult;
    }

    public void setSpeakerResult(List<SpeakerResultDTO> speakerResult) {
        this.speakerResult = speakerResult;
    }

    public String getTextResult() {
        return textResult;
    }

    public void setTextResult(String textResult) {
        this.textResult = textResult;
    }

    public TranslateResultDTO getTranslateResult() {
        return translateResult;
    }

    public void setTranslateResult(TranslateResultDTO translateResult) {
        this.translateResult = translateResult;
    }

    public TtsResultDTO getTtsResult() {
        return ttsResult;
    }

    public void setTtsResult(TtsResultDTO ttsResult) {
        this.ttsResult = ttsResult;
    }

    /**
     * Same field as getDefinite, offered under the is-prefix name as well.
     */
    public Boolean isDefinite() {
        return definite;
    }

    /**
     * One speaker-attributed segment with start and end times, text and an index, each boxed and
     * null when absent.
     */
    public static class SpeakerResultDTO {
        @SerializedName("definiteIndex")
        public Integer definiteIndex;
        @SerializedName("endTime")
        public Integer endTime;
        @SerializedName("speakerId")
        public String speakerId;
        @SerializedName("startTime")
        public Integer startTime;
        @SerializedName("text")
        public String text;

        public Integer getDefiniteIndex() {
            return definiteIndex;
        }

        public void setDefiniteIndex(Integer definiteIndex) {
            this.definiteIndex = definiteIndex;
        }

        public Integer getEndTime() {
            return endTime;
        }

        public void setEndTime(Integer endTime) {
            this.endTime = endTime;
        }

        public String getSpeakerId() {
            return speakerId;
        }

        public void setSpeakerId(String speakerId) {
            this.speakerId = speakerId;
        }

        public Integer getStartTime() {
            return startTime;
        }

        public void setStartTime(Integer startTime) {
            this.startTime = startTime;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        /**
         * Compares all five fields exactly with nulls counted as equal to nulls, and hashCode
         * hashes the same five fields, so the two stay consistent in hash sets and maps.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            SpeakerResultDTO that = (SpeakerResultDTO) o;
            return Objects.equals(speakerId, that.speakerId) && Objects.equals(startTime, that.startTime)
                    && Objects.equals(endTime, that.endTime)
                    && Objects.equals(text, that.text)
                    && Objects.equals(definiteIndex, that.definiteIndex);
        }

        @Override
        public int hashCode() {
            return Objects.hash(speakerId, startTime, endTime, text, definiteIndex);
        }

        /**
         * Unlike equals, text is trimmed and lowercased, so segments differing only in case or
         * surrounding spaces give the same fingerprint; nulls become the placeholders
         * null_speaker, -1 and null_text. Example: speakerId s1, startTime 100, endTime 900,
         * definiteIndex null and text " Hello " give s1|100|900|-1|hello.
         */
        public String getFeatureFingerprint() {
            String safeSpeakerId = (speakerId != null) ? speakerId : "null_speaker";
            long safeStartTime = (startTime != null) ? startTime : -1L;
            long safeEndTime = (endTime != null) ? endTime : -1L;
            int safeDefiniteIndex = (definiteIndex != null) ? definiteIndex : -1;
            String safeText = (text != null) ? text.trim().toLowerCase() : "null_text";
            // Times are widened to long, which %d formats the same as an int, and the five parts
            // are joined by the pipe character.
            return String.format("%s|%d|%d|%d|%s",
                    safeSpeakerId,
                    safeStartTime,
                    safeEndTime,
                    safeDefiniteIndex,
                    safeText);
        }
    }
    /**
     * Translation of a recognized piece; definite is read only through isDefinite, which returns
     * the boxed value and may return null.
     */
    public static class TranslateResultDTO {
        @SerializedName("definite")
        public Boolean definite;
        @SerializedName("definiteIndex")
        public Integer definiteIndex;
        @SerializedName("text")
        public String text;

        public Integer getDefiniteIndex() {
            return definiteIndex;
        }

        public void setDefiniteIndex(Integer definiteIndex) {
            this.definiteIndex = definiteIndex;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public Boolean isDefinite() {
            return definite;
        }

        public void setDefinite(Boolean definite) {
            this.definite = definite;
        }
    }
    /**
     * One text-to-speech stream piece kept as a string, with index and translateIndex boxed and
     * null when absent; nothing here decodes the piece.
     */
    public static class TtsResultDTO {
        @SerializedName("index")
        public Integer index;
        @SerializedName("streamPiece")
        public String streamPiece;
        @SerializedName("translateIndex")
        public Integer translateIndex;

        public Integer getIndex() {
            return index;
        }

        public void setIndex(Integer index) {
            this.index = index;
        }

        public String getStreamPiece() {
            return streamPiece;
        }

        public void setStreamPiece(String streamPiece) {
            this.streamPiece = streamPiece;
        }

        public Integer getTranslateIndex() {
            return translateIndex;
        }

        public void setTranslateIndex(Integer translateIndex) {
            this.translateIndex = translateIndex;
        }

    }
}

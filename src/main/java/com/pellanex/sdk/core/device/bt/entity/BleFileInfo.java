/*
 * Describes a file: its size, a CRC string, a type byte with a separate text form, and a name. The
 * content is held either as a map from Integer keys to byte chunks or as one byte array. The class
 * neither fills nor checks these fields; setters assign and getters return the stored references.
 */
package com.pellanex.sdk.core.device.bt.entity;

import com.pellanex.sdk.common.utils.ByteTools;

import java.util.HashMap;

public class BleFileInfo {
    /**
     * The type codes are ints, but 255 does not fit a signed byte. Storing TYPE_OTHER in fileType
     * therefore gives -1, and fileType == TYPE_OTHER is false unless the comparison uses fileType
     * & 0xFF.
     */
    public static final int TYPE_MP3 = 0;
    public static final int TYPE_WAV = 1;
    public static final int TYPE_TXT = 32;
    public static final int TYPE_JPG = 16;
    public static final int TYPE_OTHER = 255;

    public int fileSize;
    public String CRC;
    public byte fileType;
    public String fileName;
    public String fileTypeStr;

    /**
     * Keyed by Integer, so storing a second chunk under a key already present replaces the first.
     */
    public HashMap<Integer, byte[]> flieContent;

    public byte[] flieContents;



    public String getCRC() {
        return CRC;
    }

    public String getFileName() {
        return fileName;
    }

    public int getFileSize() {
        return fileSize;
    }

    public byte getFileType() {
        return fileType;
    }

    public HashMap<Integer, byte[]> getFlieContent() {
        return flieContent;
    }

    public byte[] getFlieContents() {
        return flieContents;
    }

    public void setCRC(String CRC) {
        this.CRC = CRC;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }

    public void setFileType(byte fileType) {
        this.fileType = fileType;
    }

    public String getFileTypeStr() {
        return fileTypeStr;
    }

    public void setFileTypeStr(String fileTypeStr) {
        this.fileTypeStr = fileTypeStr;
    }

    public void setFlieContent(HashMap<Integer, byte[]> flieContent) {
        this.flieContent = flieContent;
    }

    public void setFlieContents(byte[] flieContents) {
        this.flieContents = flieContents;
    }

    @Override
    public String toString() {
        // Prints fileType through ByteTools with a length of 1, and leaves out both content
        // fields, so logging this object does not dump file bytes.
        return "BleFileInfo{" +
                "fileSize=" + fileSize +
                ", CRC=" + CRC +
                ", fileType=" + ByteTools.byteArrToHex(ByteTools.int2Bytes(fileType,1)) +
                ", fileTypeStr='" + fileTypeStr + '\'' +
                ", fileName='" + fileName + '\'' +
                '}';
    }
}

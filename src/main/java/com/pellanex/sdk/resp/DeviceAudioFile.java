/*
 * Describes one audio file. Its name and size come from the constructor, while channel, id and
 * type keep 0 or null until their setters are called.
 */
package com.pellanex.sdk.resp;

public class DeviceAudioFile {

    public  int fileChannel;
    public  byte[] fileId;
    public String fileName;
    public int fileSize;
    public int fileType;

    public DeviceAudioFile(String fileName, int fileSize) {
        this.fileName = fileName;
        this.fileSize = fileSize;
    }

    public int getFileChannel() {
        return fileChannel;
    }

    public byte[] getFileId() {
        // Returns the stored array itself, so a caller who changes its bytes changes this object's
        // id.
        return fileId;
    }

    public String getFileName() {
        return fileName;
    }

    public int getFileSize() {
        return fileSize;
    }


    public int getFileType() {
        return fileType;
    }

    public void setFileChannel(int fileChannel) {
        this.fileChannel = fileChannel;
    }

    public void setFileId(byte[] fileId) {
        this.fileId = fileId;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }


    public void setFileType(int fileType) {
        this.fileType = fileType;
    }
}

/*
 * A file sent to or returned by a custom API: its name, content type and bytes; attachment marks a
 * returned file that the reply sends as a download.
 */
package kd.bos.openapi.common.result;

import java.io.Serializable;

public class OpenApiFile implements Serializable {

    private static final long serialVersionUID = 1L;

    private String fileName;
    private String contentType;
    private boolean attachment;
    private byte[] fileData;

    public OpenApiFile() {
    }

    public OpenApiFile(String fileName, String contentType, boolean attachment, byte[] fileData) {
        this.fileName = fileName;
        this.contentType = contentType;
        this.attachment = attachment;
        this.fileData = fileData;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public boolean isAttachment() {
        return attachment;
    }

    public void setAttachment(boolean attachment) {
        this.attachment = attachment;
    }

    public byte[] getFileData() {
        return fileData;
    }

    public void setFileData(byte[] fileData) {
        this.fileData = fileData;
    }
}

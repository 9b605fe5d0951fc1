/*
 * Describes one attached file by name, type and Base64 content, built through chained with-methods
 * that set a field and return the same object.
 */
package com.jaltarex.model.message;

import java.util.Objects;

public class FilePayload {

    private String fileName;

    private String fileType;

    private String base64Data;

    public FilePayload withFileName(String fileName) {
        this.fileName = fileName;
        return this;
    }

    public FilePayload withFileType(String fileType) {
        this.fileType = fileType;
        return this;
    }

    public FilePayload withBase64Data(String base64Data) {
        this.base64Data = base64Data;
        return this;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFileType() {
        return fileType;
    }

    public String getBase64Data() {
        return base64Data;
    }

    @Override
    public boolean equals(Object o) {
        // Exact class match, so a subclass instance never equals a FilePayload.
        if (o == null || getClass() != o.getClass()) return false;
        FilePayload that = (FilePayload) o;
        // All three fields take part, so two payloads with the same name but different data
        // differ; comparing base64Data takes time in proportion to the file size.
        return Objects.equals(fileName, that.fileName) && Objects.equals(fileType, that.fileType) && Objects.equals(base64Data, that.base64Data);
    }

    @Override
    public int hashCode() {
        return Objects.hash(fileName, fileType, base64Data);
    }
}

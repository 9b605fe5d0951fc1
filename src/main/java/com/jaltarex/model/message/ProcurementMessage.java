/*
 * Text of a message with an optional list of attached files; both start null and the list is kept
 * by reference.
 */
package com.jaltarex.model.message;

import java.util.List;

public class ProcurementMessage {

    private String text;

    private List<FilePayload> files;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public List<FilePayload> getFiles() {
        return files;
    }

    public void setFiles(List<FilePayload> files) {
        this.files = files;
    }
}

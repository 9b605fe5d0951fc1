/*
 * One chat entry: who sent it and its text; the fields have no setters.
 */
package com.jaltarex.common.models.message;

public class Message {

    private Type type;

    private String content;

    public Type getType() {
        return type;
    }

    public String getContent() {
        return content;
    }
}

/*
 * Sender of a chat Message: the user or the assistant.
 */
package com.jaltarex.common.models.message;

public enum Type {
    USER, ASSISTANT
}

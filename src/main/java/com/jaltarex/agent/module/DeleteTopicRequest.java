/*
 * Immutable JSON body for a topic deletion, holding the conversation id to remove.
 */
package com.jaltarex.agent.module;

public record DeleteTopicRequest(String conversationId) { }

/*
 * Holds the access token that Gson reads from a successful login response.
 */
package com.jaltarex.agent.module;

public record TokenWrapper(String accessToken) {}

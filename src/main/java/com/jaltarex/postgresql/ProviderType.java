/*
 * Provider categories; DEFAULT covers any domain not matched to the other two.
 */
package com.jaltarex.postgresql;

public enum ProviderType {
    GOOGLE, MICROSOFT, DEFAULT
}

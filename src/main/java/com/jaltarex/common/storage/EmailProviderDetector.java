/*
 * Maps an e-mail address to a ProviderType by its domain and tells which types may be linked.
 */
package com.jaltarex.common.storage;

import com.jaltarex.postgresql.ProviderType;

import java.util.Locale;

public class EmailProviderDetector {

    private EmailProviderDetector() {}

    public static ProviderType detectEmailProvider(String email) {
        String domain = email.substring(email.lastIndexOf('@') + 1).toLowerCase(Locale.ROOT);
        return switch (domain) {
            case "gmail.com", "googlemail.com" -> ProviderType.GOOGLE;
            case "outlook.com", "hotmail.com", "live.com" -> ProviderType.MICROSOFT;
            default -> ProviderType.DEFAULT;
        };
    }

    /**
     * Only the providers with a connect page can be linked.
     */
    public static boolean isEmailProviderAllowed(ProviderType providerType) {
        return providerType == ProviderType.GOOGLE || providerType == ProviderType.MICROSOFT;
    }
}

package com.jaltarex.common.models;

import com.jaltarex.transformer.CodecTransformer;

/**
 * Login credentials; the emailId, when not given, is derived from the email.
 */
public record UserValidate(String email, String password, String emailId) {

    public UserValidate {
        if (emailId == null && email != null) {
            emailId = CodecTransformer.encode(email);
        }
    }
}

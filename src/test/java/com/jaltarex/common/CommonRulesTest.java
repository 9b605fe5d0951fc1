/*
 * Pins down shared client rules with plain examples. Topic names encode to URL-safe text and
 * decode back, and the e-mail check rejects malformed addresses. The provider follows the domain
 * after '@', with only Google and Microsoft allowed to connect. Search notification bytes give
 * suppliers or an empty Optional, and login credentials fall back to the encoded e-mail as their
 * id. Each test calls static or singleton entry points directly, and the class keeps no fields.
 */
package com.jaltarex.common;

import com.jaltarex.common.decoder.SearchDataDeserializer;
import com.jaltarex.common.models.UserValidate;
import com.jaltarex.common.storage.EmailProviderDetector;
import com.jaltarex.postgresql.ProviderType;
import com.jaltarex.records.SearchResult;
import com.jaltarex.transformer.CodecTransformer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CommonRulesTest {

    @Test
    void topicsEncodeIntoUrlSafeTextAndBack() {
        // The topic mixes umlauts, '&', '/', '?', spaces and a character outside Latin-1, all of
        // which need escaping in a URL, so one round trip covers them.
        String topic = "Büro & Stühle / Berlin? ✓";
        String encoded = CodecTransformer.encode(topic);
        // The whole encoded text may only hold letters, digits, '_' and '-', so no '=', '+' or '/'
        // can appear; passing it as the message shows the text on failure.
        assertTrue(encoded.matches("[A-Za-z0-9_-]+"), encoded);
        assertEquals(topic, CodecTransformer.decode(encoded));
    }

    @Test
    void emailValidatorAcceptsPlainAddressesOnly() {
        assertTrue(EmailValidator.isValidEmail("buyer@acme.example"));
        assertTrue(EmailValidator.isValidEmail("first.last+tag@mail.co.uk"));
        // Each rejected input breaks one rule: empty, no '@', no domain, no local part, a domain
        // without a dot, a space in the local part.
        for (String invalid : List.of("", "buyer-at-acme", "buyer@", "@acme.example", "buyer@acme", "two words@acme.example")) {
            assertFalse(EmailValidator.isValidEmail(invalid), invalid);
        }
    }

    @Test
    void providerFollowsTheDomainAndOnlyGoogleAndMicrosoftCanConnect() {
        assertEquals(ProviderType.GOOGLE, EmailProviderDetector.detectEmailProvider("a@gmail.com"));
        // Mixed case in the domain still gives GOOGLE, so the detection must ignore case.
        assertEquals(ProviderType.GOOGLE, EmailProviderDetector.detectEmailProvider("a@GoogleMail.com"));
        for (String microsoft : List.of("a@outlook.com", "a@hotmail.com", "a@live.com")) {
            assertEquals(ProviderType.MICROSOFT, EmailProviderDetector.detectEmailProvider(microsoft));
        }
        // The provider comes from the part after '@', so gmail.com in the local part leaves the
        // address DEFAULT.
        assertEquals(ProviderType.DEFAULT, EmailProviderDetector.detectEmailProvider("gmail.com@acme.example"));

        assertTrue(EmailProviderDetector.isEmailProviderAllowed(ProviderType.GOOGLE));
        assertTrue(EmailProviderDetector.isEmailProviderAllowed(ProviderType.MICROSOFT));
        // DEFAULT, the result for any other domain here, is refused.
        assertFalse(EmailProviderDetector.isEmailProviderAllowed(ProviderType.DEFAULT));
    }

    @Test
    void searchNotificationsGiveTheirSuppliersOrNothing() throws IOException {
        SearchDataDeserializer deserializer = SearchDataDeserializer.getInstance();
        // One supplier with every field filled; only its name and e-mail list are checked.
        Optional<SearchResult> result = deserializer.extractSearchData(("{\"supplierInfoList\":[{\"companyName\":\"Nordic Steel AB\","
                + "\"emails\":[\"orders@nordicsteel.example\"],\"phoneNumbers\":[\"+46 8 555 0101\"],"
                + "\"website\":\"https://nordicsteel.example\",\"description\":\"Steel beams\"}]}").getBytes(StandardCharsets.UTF_8));
        assertEquals("Nordic Steel AB", result.orElseThrow().supplierInfoList().getFirst().companyName());
        assertEquals(List.of("orders@nordicsteel.example"), result.orElseThrow().supplierInfoList().getFirst().emails());

        // An empty supplier list and a missing one both give an empty Optional, while text that is
        // not JSON throws IOException instead.
        assertTrue(deserializer.extractSearchData("{\"supplierInfoList\":[]}".getBytes(StandardCharsets.UTF_8)).isEmpty());
        assertTrue(deserializer.extractSearchData("{}".getBytes(StandardCharsets.UTF_8)).isEmpty());
        assertThrows(IOException.class, () -> deserializer.extractSearchData("not a search".getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void loginCredentialsDeriveTheEmailIdWhenNoneIsGiven() {
        // With a null third argument the id becomes CodecTransformer.encode of the e-mail; a given
        // id is kept as it is.
        assertEquals(CodecTransformer.encode("buyer@acme.example"), new UserValidate("buyer@acme.example", "secret", null).emailId());
        assertEquals("given", new UserValidate("buyer@acme.example", "secret", "given").emailId());
    }
}

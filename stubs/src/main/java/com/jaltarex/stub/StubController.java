/*
 * Stand-in for the Procurement Agent's backend server: the HTTP endpoints the client calls (accounts, login,
 * chat history, topics, messages, activation, funding requests, e-mail provider sign-in, updates).
 */
package com.jaltarex.stub;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.jaltarex.stub.AccountStore.Account;
import com.jaltarex.transformer.CodecTransformer;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api")
public class StubController {

    private static final ResponseEntity<String> UNAUTHORIZED = ResponseEntity.status(HttpStatus.UNAUTHORIZED).build();
    private static final ResponseEntity<String> NOT_FOUND = ResponseEntity.notFound().build();

    private final AccountStore store;
    private final ChatAgent chatAgent;
    private final Gson gson = new Gson();

    @Value("${stub.version}")
    private String version;

    public StubController(AccountStore store, ChatAgent chatAgent) {
        this.store = store;
        this.chatAgent = chatAgent;
    }

    @GetMapping("/version")
    public String version() {
        return version;
    }

    /** A generated stand-in installer of the served version. */
    @GetMapping("/download/{requested}")
    public ResponseEntity<byte[]> download(@PathVariable String requested) {
        if (!requested.equals(version)) return ResponseEntity.notFound().build();
        String installer = "#!/bin/sh\necho 'Procurement Agent " + version + " (stand-in installer)'\n"
                + "# padding\n".repeat(20_000);
        return ResponseEntity.ok()
                .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"ProcurementAgent-" + version + "-installer.sh\"")
                .body(installer.getBytes(StandardCharsets.UTF_8));
    }

    @PostMapping("/auth/login")
    public ResponseEntity<String> login(@RequestBody String body) {
        JsonObject json = gson.fromJson(body, JsonObject.class);
        String token = store.login(json.get("email").getAsString(), json.get("password").getAsString());
        return token == null ? UNAUTHORIZED : ResponseEntity.ok(gson.toJson(Map.of("accessToken", token)));
    }

    @PostMapping("/accounts")
    public ResponseEntity<String> createAccount(@RequestBody String body) {
        JsonObject json = gson.fromJson(body, JsonObject.class);
        boolean created = store.create(json.get("name").getAsString(), json.get("email").getAsString(),
                json.get("password").getAsString());
        return created ? ResponseEntity.ok("{}") : ResponseEntity.badRequest().body("User already exists");
    }

    @GetMapping("/accounts/{emailId}")
    public ResponseEntity<String> accountDetails(@PathVariable String emailId) {
        Account account = store.find(emailId);
        return account == null ? NOT_FOUND : ResponseEntity.ok(store.toJson(account));
    }

    @GetMapping("/chat/history/{emailId}")
    public ResponseEntity<String> chatHistory(@RequestHeader("Authorization") String token, @PathVariable String emailId) {
        Account account = store.authorized(token, emailId);
        return account == null ? UNAUTHORIZED : ResponseEntity.ok(store.historyJson(account));
    }

    @PostMapping("/chat/topic/delete")
    public ResponseEntity<String> deleteTopic(@RequestHeader("Authorization") String token, @RequestBody String body) {
        String[] conversationId = gson.fromJson(body, JsonObject.class).get("conversationId").getAsString().split(":", 2);
        Account account = store.authorized(token, conversationId[0]);
        if (account == null) return UNAUTHORIZED;
        synchronized (account) {
            account.topics.remove(conversationId[1]);
        }
        return ResponseEntity.ok("{}");
    }

    @PostMapping("/chat/message")
    public ResponseEntity<String> message(@RequestHeader("Authorization") String token,
                                          @RequestHeader("email_id") String emailId,
                                          @RequestHeader("conversation_id") String topic,
                                          @RequestBody String body) {
        Account account = store.authorized(token, emailId);
        if (account == null) return UNAUTHORIZED;
        chatAgent.handle(account, topic, body);
        return ResponseEntity.ok("{}");
    }

    @GetMapping("/accounts/activate")
    public ResponseEntity<String> activate(@RequestHeader("Authorization") String token, @RequestHeader("email_id") String emailId) {
        Account account = store.authorized(token, emailId);
        if (account == null) return UNAUTHORIZED;
        return ResponseEntity.ok(activate(account));
    }

    /** Records the funding request; as a billing stand-in it credits nothing. */
    @GetMapping("/accounts/funding")
    public ResponseEntity<String> funding(@RequestHeader("email_id") String emailId) {
        Account account = store.find(emailId);
        if (account == null) return NOT_FOUND;
        synchronized (account) {
            account.requestedFunding = true;
        }
        store.push(account);
        return ResponseEntity.ok("{}");
    }

    /** Stand-in for Google's sign-in: the account is marked activated. */
    @GetMapping("/auth/google/connect")
    public ResponseEntity<String> googleConnect(@RequestParam String userId) {
        return connect(userId);
    }

    /** Stand-in for Microsoft's sign-in: the account is marked activated. */
    @GetMapping("/auth/microsoft/connect")
    public ResponseEntity<String> microsoftConnect(@RequestParam String email) {
        return connect(email);
    }

    private ResponseEntity<String> connect(String email) {
        Account account = store.find(CodecTransformer.encode(email));
        if (account == null) return NOT_FOUND;
        return ResponseEntity.ok().header(HttpHeaders.CONTENT_TYPE, "text/html")
                .body("<html><body><h1>" + activate(account) + "</h1><p>You can go back to Procurement Agent.</p></body></html>");
    }

    private String activate(Account account) {
        synchronized (account) {
            account.activated = true;
        }
        store.push(account);
        return "E-mail connected: account activated";
    }
}

/*
 * Stand-in for the Procurement Agent's backend server: accounts, issued tokens and chat histories, in memory.
 * As a billing stand-in it credits nothing: only a test's own in-process call to setBalance gives a balance.
 */
package com.jaltarex.stub;

import com.google.gson.Gson;
import com.jaltarex.transformer.CodecTransformer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.stereotype.Component;

@Component
public class AccountStore {

    public static final class Account {
        final String name;
        final String email;
        final String password;
        double balance;
        int inboundTokenCount;
        int outboundTokenCount;
        boolean activated;
        boolean requestedFunding;
        /** encoded topic -> message JSON texts, most recent topic first */
        final LinkedHashMap<String, List<String>> topics = new LinkedHashMap<>();

        Account(String name, String email, String password) {
            this.name = name;
            this.email = email;
            this.password = password;
        }
    }

    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final SimpMessagingTemplate messaging;
    private final Gson gson = new Gson();

    public AccountStore(SimpMessagingTemplate messaging) {
        this.messaging = messaging;
    }

    public boolean create(String name, String email, String password) {
        return accounts.putIfAbsent(CodecTransformer.encode(email), new Account(name, email, password)) == null;
    }

    /** Returns a new token for a known e-mail and password, null otherwise. */
    public String login(String email, String password) {
        Account account = accounts.get(CodecTransformer.encode(email));
        if (account == null || !account.password.equals(password)) return null;
        String token = UUID.randomUUID().toString();
        tokens.put(token, CodecTransformer.encode(email));
        return token;
    }

    public Account find(String emailId) {
        return emailId == null ? null : accounts.get(emailId);
    }

    /** The account of emailId when the token was issued to it, null otherwise. */
    public Account authorized(String token, String emailId) {
        return token != null && emailId != null && emailId.equals(tokens.get(token)) ? accounts.get(emailId) : null;
    }

    public String toJson(Account account) {
        synchronized (account) {
            Map<String, Object> json = new LinkedHashMap<>();
            json.put("name", account.name);
            json.put("email", account.email);
            json.put("balance", account.balance);
            json.put("inboundTokenCount", account.inboundTokenCount);
            json.put("outboundTokenCount", account.outboundTokenCount);
            json.put("totalTokenCount", account.inboundTokenCount + account.outboundTokenCount);
            json.put("provider", account.email.substring(account.email.indexOf('@') + 1));
            json.put("isActivated", account.activated);
            json.put("isRequestedFunding", account.requestedFunding);
            return gson.toJson(json);
        }
    }

    /** Pushes the account to the user's account destination, as after every change. */
    public void push(Account account) {
        messaging.convertAndSend("/topic/account/" + CodecTransformer.encode(account.email), toJson(account));
    }

    public void addMessage(Account account, String encodedTopic, String type, String content) {
        synchronized (account) {
            List<String> messages = account.topics.getOrDefault(encodedTopic, new ArrayList<>());
            messages.add(gson.toJson(Map.of("type", type, "content", content)));
            account.topics.putFirst(encodedTopic, messages);
        }
    }

    public String historyJson(Account account) {
        synchronized (account) {
            return gson.toJson(Map.of("jsonTopicsHistory", gson.toJson(account.topics)));
        }
    }

    /** Only for a test's own call: the stand-in has no way to pay. */
    public void setBalance(String email, double balance) {
        Account account = accounts.get(CodecTransformer.encode(email));
        synchronized (account) {
            account.balance = balance;
        }
        push(account);
    }
}

/*
 * One shared instance holds the logged-in user's profile, provider, balance, token counts and chat
 * history; each setter returns the holder so values can be chained, e.g.
 * getInstance().setEmail(e).setActivated(true).
 */
package com.jaltarex.common.models;

import com.jaltarex.common.models.message.Message;
import com.jaltarex.postgresql.ProviderType;

import java.util.List;
import java.util.Map;

/**
 * State of the logged-in user's session.
 */
public class UserContextHolder {

    private static final UserContextHolder INSTANCE = new UserContextHolder();

    private String email;
    /**
     * Kept separately from email; UserValidate derives such an id as URL-safe Base64 of the email
     * when none is given.
     */
    private String emailId;
    private UserValidate userValidate;
    /**
     * One of GOOGLE, MICROSOFT or DEFAULT; null until set.
     */
    private ProviderType providerType;
    private String companyName;
    private double balance;
    /**
     * Counts default to 0; this class exposes setters but no getters for them.
     */
    private int inboundTokenCount;
    private int outboundTokenCount;
    private int totalTokenCount;
    /**
     * Free-form provider name, separate from the providerType enum above.
     */
    private String provider;
    /**
     * Both flags default to false until set.
     */
    private boolean activated;
    private boolean requestedFunding;
    /**
     * Null until setChatHistory is called; each key maps to an ordered list of Message entries.
     */
    private Map<String, List<Message>> chatHistory;

    private UserContextHolder() {}

    /**
     * Every caller shares this instance, so state set by one part of the client is seen by all
     * others.
     */
    public static UserContextHolder getInstance() {
        return INSTANCE;
    }

    public String getEmail() {
        return email;
    }

    public UserContextHolder setEmail(String email) {
        this.email = email;
        return this;
    }

    public String getEmailId() {
        return emailId;
    }

    public UserContextHolder setEmailId(String emailId) {
        this.emailId = emailId;
        return this;
    }

    public UserValidate getUserValidate() {
        return userValidate;
    }

    public UserContextHolder setUserValidate(UserValidate userValidate) {
        this.userValidate = userValidate;
        return this;
    }

    public ProviderType getProviderType() {
        return providerType;
    }

    public UserContextHolder setProviderType(ProviderType providerType) {
        this.providerType = providerType;
        return this;
    }

    public String getCompanyName() {
        return companyName;
    }

    public UserContextHolder setCompanyName(String companyName) {
        this.companyName = companyName;
        return this;
    }

    public double getBalance() {
        return balance;
    }

    public UserContextHolder setBalance(double balance) {
        this.balance = balance;
        return this;
    }

    public UserContextHolder setInboundTokenCount(int inboundTokenCount) {
        this.inboundTokenCount = inboundTokenCount;
        return this;
    }

    public UserContextHolder setOutboundTokenCount(int outboundTokenCount) {
        this.outboundTokenCount = outboundTokenCount;
        return this;
    }

    public UserContextHolder setTotalTokenCount(int totalTokenCount) {
        this.totalTokenCount = totalTokenCount;
        return this;
    }

    public UserContextHolder setProvider(String provider) {
        this.provider = provider;
        return this;
    }

    public boolean isActivated() {
        return activated;
    }

    public UserContextHolder setActivated(boolean activated) {
        this.activated = activated;
        return this;
    }

    public boolean isRequestedFunding() {
        return requestedFunding;
    }

    public UserContextHolder setRequestedFunding(boolean requestedFunding) {
        this.requestedFunding = requestedFunding;
        return this;
    }

    public Map<String, List<Message>> getChatHistory() {
        return chatHistory;
    }

    public UserContextHolder setChatHistory(Map<String, List<Message>> chatHistory) {
        // Stores the caller's map by reference, so changes made to it later are seen through
        // getChatHistory.
        this.chatHistory = chatHistory;
        return this;
    }
}

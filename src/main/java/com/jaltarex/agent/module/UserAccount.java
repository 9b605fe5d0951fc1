/*
 * Mutable account model. Gson serializes it as the registration request body and fills it from the
 * account-details response. Email and password are fixed at construction; the name, balance, token
 * counters, provider and status flags can be set afterwards.
 */
package com.jaltarex.agent.module;

import java.util.Objects;

public class UserAccount {

    private String name;

    private final String email;

    private final String password;

    private double balance;

    private int inboundTokenCount;

    private int outboundTokenCount;

    private int totalTokenCount;

    private String provider;

    private boolean isActivated;

    private boolean isRequestedFunding;

    public UserAccount(String name, String email, String password) {
        this.name = name;
        this.email = email;
        this.password = password;
    }

    /**
     * Leaves name and provider null, and all numeric and boolean fields at zero or false, until
     * they are set.
     */
    public UserAccount(String email, String password) {
        this.email = email;
        this.password = password;
    }

    public String getPassword() {
        return password;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    /**
     * Returns the primitive balance boxed, so the result is never null.
     */
    public Double getBalance() {
        return balance;
    }

    /**
     * The argument is unboxed into a primitive, so passing null throws NullPointerException.
     */
    public void setBalance(Double balance) {
        this.balance = balance;
    }

    public int getInboundTokenCount() {
        return inboundTokenCount;
    }

    public void setInboundTokenCount(int inboundTokenCount) {
        this.inboundTokenCount = inboundTokenCount;
    }

    public int getOutboundTokenCount() {
        return outboundTokenCount;
    }

    public void setOutboundTokenCount(int outboundTokenCount) {
        this.outboundTokenCount = outboundTokenCount;
    }

    public int getTotalTokenCount() {
        return totalTokenCount;
    }

    public void setTotalTokenCount(int totalTokenCount) {
        this.totalTokenCount = totalTokenCount;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public boolean isActivated() {
        return isActivated;
    }

    public void setActivated(boolean activated) {
        isActivated = activated;
    }

    public boolean isRequestedFunding() {
        return isRequestedFunding;
    }

    public void setRequestedFunding(boolean requestedFunding) {
        isRequestedFunding = requestedFunding;
    }

    @Override
    public boolean equals(Object o) {
        // Compares every field, including the password and all counters, so two accounts with the
        // same email but different balances are unequal. Because these fields are mutable, do not
        // change an account while it is a key in a hash-based collection.
        if (o == null || getClass() != o.getClass()) return false;
        UserAccount that = (UserAccount) o;
        return isActivated == that.isActivated && Objects.equals(name, that.name) && Objects.equals(email, that.email) && Objects.equals(password, that.password) && Objects.equals(balance, that.balance) && Objects.equals(inboundTokenCount, that.inboundTokenCount) && Objects.equals(outboundTokenCount, that.outboundTokenCount) && Objects.equals(totalTokenCount, that.totalTokenCount) && Objects.equals(provider, that.provider) && Objects.equals(isRequestedFunding, that.isRequestedFunding);
    }

    @Override
    public int hashCode() {
        // Hashes the same ten fields that equals compares, which keeps the two methods consistent.
        return Objects.hash(name, email, password, balance, isActivated, inboundTokenCount, outboundTokenCount, totalTokenCount, provider, isRequestedFunding);
    }
}

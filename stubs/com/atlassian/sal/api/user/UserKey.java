package com.atlassian.sal.api.user;

/** Stand-in for SAL's UserKey: the stable key of a user, apart from the user's name. */
public final class UserKey {
    private final String value;

    public UserKey(String value) {
        this.value = value;
    }

    public String getStringValue() {
        return value;
    }
}

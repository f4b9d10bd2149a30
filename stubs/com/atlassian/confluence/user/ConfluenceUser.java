package com.atlassian.confluence.user;

import com.atlassian.sal.api.user.UserKey;

/** Stand-in for Confluence's ConfluenceUser: a name and a user key made from it. */
public class ConfluenceUser {
    private final String name;

    public ConfluenceUser(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public UserKey getKey() {
        return new UserKey("user:" + name);
    }
}

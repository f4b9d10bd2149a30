package com.atlassian.confluence.user;

/** Stand-in for Confluence's AuthenticatedUserThreadLocal: the signed-in user of the current request. */
public class AuthenticatedUserThreadLocal {
    private static final ThreadLocal<ConfluenceUser> USER = new ThreadLocal<>();

    public static ConfluenceUser get() {
        return USER.get();
    }

    public static void set(ConfluenceUser user) {
        USER.set(user);
    }
}

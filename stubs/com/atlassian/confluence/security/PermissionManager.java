package com.atlassian.confluence.security;

import com.atlassian.confluence.user.ConfluenceUser;

/** Stand-in for Confluence's PermissionManager, part of the sign-in stand-in: only "admin" administers. */
public class PermissionManager {
    public static final String ADMIN = "admin";

    public boolean isConfluenceAdministrator(ConfluenceUser user) {
        return user != null && ADMIN.equals(user.getName());
    }

    public boolean isSystemAdministrator(ConfluenceUser user) {
        return isConfluenceAdministrator(user);
    }
}

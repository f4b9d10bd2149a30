package com.atlassian.sal.api.user;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.security.PermissionManager;

import javax.servlet.http.HttpServletRequest;

/**
 * Stand-in for SAL's UserManager, part of the sign-in stand-in: the remote user is the one that
 * the host bound to this request's thread.
 */
public class UserManager {
    public String getRemoteUsername(HttpServletRequest request) {
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        return user == null ? null : user.getName();
    }

    public boolean isSystemAdmin(String username) {
        return PermissionManager.ADMIN.equals(username);
    }
}

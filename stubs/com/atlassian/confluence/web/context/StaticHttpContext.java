package com.atlassian.confluence.web.context;

import javax.servlet.http.HttpServletRequest;

/** Stand-in for Confluence's StaticHttpContext: the request that the current thread serves. */
public class StaticHttpContext {
    private static final ThreadLocal<HttpServletRequest> REQUEST = new ThreadLocal<>();

    public HttpServletRequest getRequest() {
        return REQUEST.get();
    }

    public static void setRequest(HttpServletRequest request) {
        REQUEST.set(request);
    }
}

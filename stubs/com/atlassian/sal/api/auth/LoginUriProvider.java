package com.atlassian.sal.api.auth;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** Stand-in for SAL's LoginUriProvider: the host's login page, which sends the user on to returnUri. */
public class LoginUriProvider {
    public URI getLoginUri(URI returnUri) {
        return URI.create("/login.action?os_destination=" + URLEncoder.encode(returnUri.toString(), StandardCharsets.UTF_8));
    }
}

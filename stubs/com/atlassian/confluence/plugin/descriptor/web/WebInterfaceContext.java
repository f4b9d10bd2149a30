package com.atlassian.confluence.plugin.descriptor.web;

/** Stand-in for Confluence's WebInterfaceContext: the page that a web item is shown on. */
public interface WebInterfaceContext {
}

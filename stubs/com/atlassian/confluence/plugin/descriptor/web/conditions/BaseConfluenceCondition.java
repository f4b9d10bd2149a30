package com.atlassian.confluence.plugin.descriptor.web.conditions;

import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;

/** Stand-in for Confluence's BaseConfluenceCondition: decides whether a web item is shown. */
public abstract class BaseConfluenceCondition {
    public abstract boolean shouldDisplay(WebInterfaceContext context);
}

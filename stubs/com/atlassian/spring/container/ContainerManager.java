package com.atlassian.spring.container;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for Confluence's ContainerManager: the host's components, looked up by name. */
public class ContainerManager {
    private static final Map<String, Object> COMPONENTS = new HashMap<>();

    public static Object getComponent(String name) {
        return COMPONENTS.get(name);
    }

    public static void register(String name, Object component) {
        COMPONENTS.put(name, component);
    }
}

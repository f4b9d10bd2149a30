package com.atlassian.plugin.spring.scanner.annotation.component;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/** Stand-in for the spring scanner's Scanned marker: a class whose constructor takes host components. */
@Target(ElementType.TYPE)
public @interface Scanned {
}

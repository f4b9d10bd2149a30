package com.atlassian.plugin.spring.scanner.annotation.imports;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/** Stand-in for the spring scanner's ComponentImport marker: a parameter that the host hands in. */
@Target(ElementType.PARAMETER)
public @interface ComponentImport {
}

/*
 * Runtime-visible annotation for test methods that carries a module name, three role names and an
 * integer priority, each string defaulting to placeholder text and priority to 0.
 */
package com.pelralio.java.core.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(value = RetentionPolicy.RUNTIME)
@Target(value = ElementType.METHOD)
public @interface TestCaseInfo {
    String moduleName() default "SomeModuleName";

    String tester() default "Joe Bloggs";

    String ba() default "Joe Bloggs";

    String developer() default "Joe Bloggs";

    int priority() default 0;
}

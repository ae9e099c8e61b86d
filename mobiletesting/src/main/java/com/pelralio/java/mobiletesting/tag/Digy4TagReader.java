/*
 * Builds a TestCaseInfo whose values come from a Cucumber scenario's source tags rather than from
 * an annotation. Each accessor scans the tags again on every call and returns the text after the
 * first tag with its prefix, or null when no tag matches. Priority is fixed at 0.
 */
package com.pelralio.java.mobiletesting.tag;

import com.pelralio.java.core.annotation.TestCaseInfo;

import io.cucumber.java.Scenario;

import java.lang.annotation.Annotation;

/**
 * @description tags reader logic
 */
public abstract class Digy4TagReader {

    /**
     * The anonymous object keeps a reference to the scenario, so its accessors still read the
     * scenario's tags after this method returns.
     */
    public static TestCaseInfo read(Scenario scenario) {
        return new TestCaseInfo() {

            @Override
            public Class<? extends Annotation> annotationType() {

                // No annotation type is available for this runtime instance.
                return null;
            }

            @Override
            public String moduleName() {

                for (String tag : scenario.getSourceTagNames()) {
                    if (tag.startsWith("@Module_")) {
                        // Example: "@Module_Checkout" splits into "" and "Checkout", giving
                        // "Checkout"; for "@Module_A@Module_B" the element at index 1 is "A". A
                        // tag that is only the prefix splits into an empty array, so [1] throws
                        // ArrayIndexOutOfBoundsException.
                        return tag.split("@Module_")[1];
                    }
                }
                // Null when no source tag has the prefix.
                return null;
            }

            @Override
            public String tester() {

                for (String tag : scenario.getSourceTagNames()) {
                    if (tag.startsWith("@Tester_")) {
                        // Example: "@Tester_Ann" gives "Ann".
                        return tag.split("@Tester_")[1];
                    }
                }
                return null;
            }

            @Override
            public String ba() {

                for (String tag : scenario.getSourceTagNames()) {
                    if (tag.startsWith("@BA_")) {
                        // The "@BA_" prefix is split off in the same way as the module prefix.
                        return tag.split("@BA_")[1];
                    }
                }

                return null;
            }

            @Override
            public String developer() {
                for (String tag : scenario.getSourceTagNames()) {
                    if (tag.startsWith("@Developer_")) {
                        // Example: "@Developer_Lee" gives "Lee".
                        return tag.split("@Developer_")[1];
                    }
                }
                return null;
            }

            @Override
            public int priority() {

                // Tags never set a priority.
                return 0;
            }

        };
    }

}

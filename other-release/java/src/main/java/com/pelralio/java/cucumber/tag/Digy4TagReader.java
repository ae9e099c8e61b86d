/*
 * Builds a TestCaseInfo for a Cucumber scenario whose values are read from the scenario's source
 * tag names each time a method is called. Tags starting with @Module_, @Tester_, @BA_ or
 * @Developer_ feed the matching method with that prefix removed. The first tag carrying none of
 * these prefixes becomes the test-management id. Each lookup returns null when no tag matches.
 */
package com.pelralio.java.cucumber.tag;

import com.pelralio.java.core.annotation.TestCaseInfo;

import io.cucumber.java.Scenario;

import java.lang.annotation.Annotation;

/**
 * 
 * Read the @Tags from the Cucumber.
 * 
 */
public abstract class Digy4TagReader {
    public static TestCaseInfo read(final Scenario scenario) {
	return new TestCaseInfo() {
	    @Override
	    public String testManagementTestId() {
		// Tags are scanned in the order getSourceTagNames gives them, and the first match wins.
		// For example, "@TC42" splits on "@" into "" and "TC42", so index 1 gives "TC42".
		for (String tagName : scenario.getSourceTagNames()) {
		    if (!tagName.startsWith("@Module_") && !tagName.startsWith("@Tester_") && !tagName.startsWith("@BA_") && !tagName.startsWith("@Developer_")) {
			// The first tag which is not starting with @Module_, @Tester_, @BA_, @Developer_ will be taken as testManagementTestId
			return tagName.split("@")[1];
		    }
		}
		return null;
	    }

	    @Override
	    public String moduleName() {
		for (String tagName : scenario.getSourceTagNames()) {
		    if (tagName.startsWith("@Module_")) {
			// For example, "@Module_Login" splits into "" and "Login", and "Login" is returned.
			return tagName.split("@Module_")[1];
		    }
		}
		return null;
	    }

	    @Override
	    public String tester() {
		for (String tagName : scenario.getSourceTagNames()) {
		    if (tagName.startsWith("@Tester_")) {
			return tagName.split("@Tester_")[1];
		    }
		}
		return null;
	    }

	    @Override
	    public String ba() {
		for (String tagName : scenario.getSourceTagNames()) {
		    if (tagName.startsWith("@BA_")) {
			return tagName.split("@BA_")[1];
		    }
		}
		return null;
	    }

	    @Override
	    public String developer() {
		for (String tagName : scenario.getSourceTagNames()) {
		    if (tagName.startsWith("@Developer_")) {
			return tagName.split("@Developer_")[1];
		    }
		}
		return null;
	    }

	    @Override
	    public int priority() {
		return 0;
	    }

	    @Override
	    public Class<? extends Annotation> annotationType() {
		return null;
	    }
	};
    }
}

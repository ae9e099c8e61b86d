/*
 * Wraps a scenario in a TestCaseInfo whose values are looked up in the scenario's source tags each
 * time an accessor is called. Each string accessor scans the tags for its own prefix and returns
 * the text after it from the first match, or null if no tag has that prefix. The annotation type
 * is always null and the priority is always 0.
 */
package com.pelralio.java.cucumber.tag;

import com.pelralio.java.core.annotation.TestCaseInfo;

import io.cucumber.java.Scenario;

import java.lang.annotation.Annotation;

/**
 * Builds test case info from the prefixed source tags of a scenario.
 */
public abstract class Digy4TagReader {
	
	public static TestCaseInfo read(Scenario scenario) {
		return new TestCaseInfo() {
			
			@Override
			public Class<? extends Annotation> annotationType() {
				return null;
			}
			
			@Override
			public String moduleName() {
				for(String tag : scenario.getSourceTagNames()) {
					if(tag.startsWith("@Module_")) {
						// Splitting "@Module_Checkout" on the prefix gives ["", "Checkout"], so
						// index 1 is "Checkout". A second occurrence of the prefix would cut the
						// value at that point.
						return tag.split("@Module_")[1];
					}
				}
				return null;
			}
			
			@Override
			public String tester() {
				for(String tag : scenario.getSourceTagNames()) {
					if(tag.startsWith("@Tester_")) {
						return tag.split("@Tester_")[1];
					}
				}
				return null;
			}
			
			@Override
			public String ba() {
				for(String tag : scenario.getSourceTagNames()) {
					if(tag.startsWith("@BA_")) {
						return tag.split("@BA_")[1];
					}
				}
				return null;
			}
			
			@Override
			public String developer() {
				for(String tag : scenario.getSourceTagNames()) {
					if(tag.startsWith("@Developer_")) {
						return tag.split("@Developer_")[1];
					}
				}
				return null;
			}
			
			@Override
			public int priority() {
				return 0;
			}
		};
	}
}

/*
 * Adapts a Cucumber scenario's tags into a TestCaseInfo, with each accessor scanning the source
 * tag names on every call and returning the first match, or null when none matches. Tags starting
 * with @Module_, @Tester_, @BA_ or @Developer_ fill the matching field with the prefix removed.
 * The first tag with none of these prefixes becomes the test management id.
 */
package com.pelralio.java.cucumber.tag;

import com.pelralio.java.core.annotation.TestCaseInfo;

import io.cucumber.java.Scenario;

import java.lang.annotation.Annotation;

public abstract class Digy4TagReader {
	public static TestCaseInfo read(Scenario scenario) {
		return new TestCaseInfo() {
			
			@Override
			public Class<? extends Annotation> annotationType() {
				return null;
			}
			
			@Override
			public String testManagementTestId() {//First TAg
				for (String tag : scenario.getSourceTagNames()) {
					if(!(tag.startsWith("@Module_")||tag.startsWith("@Tester_")||tag.startsWith("@BA_")||tag.startsWith("@Developer_"))){//skipping for custom tags Module_, Tester_, BA_, Developer_ , here, rest other tags consider as Test id
						// Takes the text after the first "@", so "@TC_101" yields "TC_101".
						return tag.split("@")[1];
					}
				}
				return null;
			}
			
			@Override
			public String moduleName() {
				for (String tag : scenario.getSourceTagNames()) {
					if(tag.startsWith("@Module_")) {
						// Splitting on the full prefix strips it, so "@Module_Login" yields
						// "Login".
						return tag.split("@Module_")[1];
					}
				}
				return null;
			}
			
			@Override
			public String tester() {
				for (String tag : scenario.getSourceTagNames()) {
					if(tag.startsWith("@Tester_")) {
						return tag.split("@Tester_")[1];
					}
				}
				return null;
			}
			
			@Override
			public String ba() {
				for (String tag : scenario.getSourceTagNames()) {
					if(tag.startsWith("@BA_")) {
						return tag.split("@BA_")[1];
					}
				}
				return null;
			}
			
			@Override
			public String developer() {
				for (String tag : scenario.getSourceTagNames()) {
					if(tag.startsWith("@Developer_")) {
						return tag.split("@Developer_")[1];
					}
				}
				return null;	
			}
			
			@Override
			public int priority() {
				// No tag sets a priority, so it stays 0.
				return 0;
			}
		};
	}
}

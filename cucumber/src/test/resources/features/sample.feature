Feature: Sample

  @Module_Checkout @Tester_Ann
  Scenario: Page has a title
    Given the page "<title>Hello</title>"
    Then the title is "Hello"

  Scenario: Title is wrong
    Given the page "<title>Hello</title>"
    Then the title is "Goodbye"

  Scenario: Not ready yet
    Given the page "<title>Hello</title>"
    Then this is not ready

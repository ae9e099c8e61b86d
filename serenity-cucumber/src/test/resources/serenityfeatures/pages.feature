Feature: Pages

  Scenario: Page has a title
    Given the page "<title>Hello</title>"
    Then the title is "Hello"

  Scenario: Title is wrong
    Given the page "<title>Hello</title>"
    Then the title is "Goodbye"

Feature: Outline

  Scenario Outline: Titles of pages
    Given the page "<title><name></title>"
    Then the title is "<name>"

    Examples:
      | name  |
      | One   |
      | Two   |

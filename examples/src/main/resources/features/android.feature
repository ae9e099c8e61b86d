Feature: Android app

  @Module_Login
  Scenario: App opens
    Given the app is open

  Scenario: Login fails
    Given the app is open
    Then the login fails

  Scenario: Not ready yet
    Then this is not ready

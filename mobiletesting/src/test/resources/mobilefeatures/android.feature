Feature: Android app

  @Module_Login
  Scenario: Android app opens
    Given the Android app is open

  Scenario: Android app fails
    Given the Android app is open
    Then this fails

  Scenario: Android app not ready
    Then this is not ready

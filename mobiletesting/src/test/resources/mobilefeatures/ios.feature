Feature: iOS app

  @Module_Login
  Scenario: iOS app opens
    Given the iOS app is open

  Scenario: iOS app fails
    Given the iOS app is open
    Then this fails

  Scenario: iOS app not ready
    Then this is not ready

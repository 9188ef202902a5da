/*
 * Lists the kinds of license operation as plain constants that carry no data.
 */
package unnamed;

public enum LicenseOperation {
    migrate, extendBackground, extend, newLicense, newLicenseAfterTrialBackgroud, trial, trialBG, modify
}

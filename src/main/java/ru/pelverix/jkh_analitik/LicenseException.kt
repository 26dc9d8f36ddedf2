/*
 * Carries a user-facing message when a license key fails verification.
 */
package ru.pelverix.jkh_analitik

class LicenseException(message: String) : Exception(message)

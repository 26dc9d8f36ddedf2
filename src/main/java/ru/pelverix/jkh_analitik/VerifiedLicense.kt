package ru.pelverix.jkh_analitik

/**
 * Информация о лицензии клиента.
 */
data class VerifiedLicense(val customer: String)

/*
 * Outcome of a trial check, which Gson serializes into the JSON responses.
 */
package ru.pelverix.jkh_analitik

internal data class TrialPermission(val allowed: Boolean, val licensed: Boolean, val remaining: Int)

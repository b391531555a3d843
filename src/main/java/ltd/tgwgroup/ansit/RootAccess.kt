/*
 * Three root-access states: UNCHECKED alongside the GRANTED and UNAVAILABLE outcomes.
 */
package ltd.tgwgroup.ansit

enum class RootAccess { UNCHECKED, GRANTED, UNAVAILABLE }

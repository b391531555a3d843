/*
 * Seven operation kinds: NONE plus six named actions, from CHECK to ADJUST.
 */
package ltd.tgwgroup.ansit

enum class Operation { NONE, CHECK, UPDATE, START, STOP, RESTART, ADJUST }

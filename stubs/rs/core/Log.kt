// Engine stand-in: logging, one line each to standard output.
@file:JvmName("Log")

package rs.core

fun p(s: String) = println(s)

fun log(s: String) = println(s)

fun logInfo(s: String) = println(s)

fun printLog(s: String) = println(s)

fun severe(s: String) = println("SEVERE: $s")

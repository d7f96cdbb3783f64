/*
 * Raised when a server reply reports failure.
 */
package ru.dallatec.model.data

class ServerErrorException : Exception()

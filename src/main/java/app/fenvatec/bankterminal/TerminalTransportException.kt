/*
 * Expo coded error that carries a caller-supplied code with a fixed transport-unavailable message.
 */
package app.fenvatec.bankterminal

import expo.modules.kotlin.exception.CodedException

internal class TerminalTransportException(code: String) : CodedException(code, "Terminal transport unavailable", null)

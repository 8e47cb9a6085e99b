/*
 * Failure that carries the HTTP status code and the server's detail message.
 */
package cn.bralatix

class ApiException(val status: Int, message: String) : Exception(message)

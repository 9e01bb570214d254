/*
 * Exception that carries only a message, declared as thrown by the SDK init method.
 */
package com.cynefen.sdk

class CynefenSDKInitializationException(message: String) : Exception(message)

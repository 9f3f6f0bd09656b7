package com.zenviza.react.offline

/**
 * An offline games request that can't be done; the promise rejects with [code].
 */
class OfflineAssetsException(val code: String, message: String) : Exception(message)

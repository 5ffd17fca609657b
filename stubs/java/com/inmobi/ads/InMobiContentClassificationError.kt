/*
 * Plain stand-in for the SDK's classification error, not the SDK: an error code and its message.
 */
package com.inmobi.ads

class InMobiContentClassificationError(val code: Int, val message: String)

/*
 * Plain stand-in for the SDK's content type given to InMobiContentClassifier, not the SDK: the
 * list of text items to classify; null items are allowed.
 */
package com.inmobi.ads

class InMobiContent(val content: List<String?>)

/*
 * Plain stand-in for the SDK's classifier listener, not the SDK. With no model in the stand-ins,
 * a success carries the cleaned text items the classification ran on.
 */
package com.inmobi.ads

interface InMobiContentClassifierListener {

    fun onClassificationSuccess(classifier: InMobiContentClassifier, classification: List<String>)

    fun onClassificationFailure(classifier: InMobiContentClassifier, error: InMobiContentClassificationError)
}

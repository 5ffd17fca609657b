/*
 * Plain stand-in for the SDK's remote intelligence configuration, not the SDK: fixed settings of
 * the content classifier. Enabled, with no on-device model and no taxonomy resources; the public
 * fields are the values the getters give.
 */
package com.inmobi.media.core.config.models;

public class IntelligenceConfig {

    private final Features features = new Features();

    public Features getFeatures() {
        return features;
    }

    public static class Features {
        private final ContentClassifier contentClassifier = new ContentClassifier();

        public ContentClassifier getContentClassifier() {
            return contentClassifier;
        }
    }

    public static class ContentClassifier {
        public boolean enabled = true;
        public int maxPendingRequests = 5;
        public long requestTimeoutMillis = 10000;
        private final InputLimits inputLimits = new InputLimits();

        public boolean isEnabled() {
            return enabled;
        }

        public boolean isOnDeviceModelEnabled() {
            return false;
        }

        public boolean isTaxonomyResourcesEnabled() {
            return false;
        }

        public InputLimits getInputLimits() {
            return inputLimits;
        }

        public int getMaxPendingRequests() {
            return maxPendingRequests;
        }

        public long getRequestTimeoutMillis() {
            return requestTimeoutMillis;
        }
    }

    public static class InputLimits {
        public int maxItems = 20;
        public int maxCharsPerItem = 500;

        public int getMaxItems() {
            return maxItems;
        }

        public int getMaxCharsPerItem() {
            return maxCharsPerItem;
        }
    }
}

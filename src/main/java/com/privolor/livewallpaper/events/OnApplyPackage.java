/*
 * Immutable bus event that Main handles by opening a preview or the live wallpaper chooser. The
 * public constructor always means apply directly, and the builder is the only way to ask for the
 * preview first.
 */
package com.privolor.livewallpaper.events;

/** Apply a live wallpaper package, or first show its preview when showPreviewScreen is set. */
public class OnApplyPackage {

    public final String packageName;
    public final boolean showPreviewScreen;

    public OnApplyPackage(String packageName) {
        this(packageName, false);
    }

    /**
     * Private, so showPreviewScreen can be set only through the builder.
     */
    private OnApplyPackage(String packageName, boolean showPreviewScreen) {
        this.packageName = packageName;
        this.showPreviewScreen = showPreviewScreen;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private String packageName;
        private boolean showPreviewScreen;

        public Builder packageName(String packageName) {
            this.packageName = packageName;
            return this;
        }

        public Builder showPreviewScreen(boolean showPreviewScreen) {
            this.showPreviewScreen = showPreviewScreen;
            return this;
        }

        /**
         * Fields not set on the builder stay null and false.
         */
        public OnApplyPackage build() {
            return new OnApplyPackage(packageName, showPreviewScreen);
        }
    }
}

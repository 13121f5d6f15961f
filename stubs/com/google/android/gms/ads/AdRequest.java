/*
 * Stand-in for Google's ad service (AdRequest), which is not rebuilt here: it carries nothing
 * and lets the app's ad calls run.
 */
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}

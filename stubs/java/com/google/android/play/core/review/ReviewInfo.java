// Stand-in for Play In-App Review: not rebuilt; an empty review token.
package com.google.android.play.core.review;

public class ReviewInfo {

    ReviewInfo() {
    }
}

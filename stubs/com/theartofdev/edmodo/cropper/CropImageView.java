/*
 * Stand-in for android-image-cropper (not available here): only the guidelines setting the app passes to
 * CropImage.activity().setGuidelines.
 */
package com.theartofdev.edmodo.cropper;

public class CropImageView {

    public enum Guidelines {
        ON
    }
}

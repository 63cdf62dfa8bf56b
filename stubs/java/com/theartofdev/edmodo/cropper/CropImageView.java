// Stand-in for Android-Image-Cropper 2.x (not served here): only the Guidelines enum this app uses.
package com.theartofdev.edmodo.cropper;

public class CropImageView {
    public enum Guidelines {
        OFF, ON_TOUCH, ON
    }
}

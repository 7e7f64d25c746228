// Stand-in for the image cropper's CropImageView (com.theartofdev.edmodo.cropper): only its guidelines setting, which the crop screen keeps but does not draw.
package com.theartofdev.edmodo.cropper;

/**
 * Settings of the crop view.
 */
public class CropImageView {

    /**
     * When the crop frame shows its guidelines.
     */
    public enum Guidelines { ON_TOUCH }
}

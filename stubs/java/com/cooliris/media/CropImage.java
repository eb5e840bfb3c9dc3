// Replacement for the gallery's crop screen that the older CreateTrackActivity starts: it is the app's own crop screen.
package com.cooliris.media;

public class CropImage extends com.quavovel.soundtracking.util.cropper.CropImage {
}

package com.quavovel.soundtracking.util.cropper.gallery;

/**
 * One image of an IImageList.
 */
public interface IImage {
}

/*
 * Contract for an indexed IImage collection: lookup by position or Uri, reverse index lookup,
 * removal, bucket ids and closing.
 */
package com.quavovel.soundtracking.util.cropper.gallery;

import android.net.Uri;

import java.util.HashMap;

public interface IImageList
{
    HashMap<String, String> getBucketIds();
    int getCount();
    boolean isEmpty();
    IImage getImageAt(int i);
    IImage getImageForUri(Uri uri);
    int getImageIndex(IImage image);
    boolean removeImageAt(int i);
    boolean removeImage(IImage image);
    void close();
}

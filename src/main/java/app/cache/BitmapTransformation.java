/*
 * Bitmap-to-bitmap transformation contract that also supplies a string key.
 */
package app.cache;

import android.graphics.Bitmap;

public interface BitmapTransformation {
     Bitmap transform(Bitmap bitmap);

     String key();
}

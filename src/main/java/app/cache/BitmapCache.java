/*
 * String-keyed bitmap store contract reporting both current size and maximum capacity.
 */
package app.cache;

import android.graphics.Bitmap;

public interface BitmapCache {
     int maxSize();

     void put(String key, Bitmap bitmap);

     Bitmap get(String key);

     int size();
}

/*
 * Wraps any non-null object as a cache key. Equality and hash come from the object, and the digest
 * bytes come from its toString.
 */
package signature;

import androidx.annotation.NonNull;

import com.bumptech.glide.util.Preconditions;

import java.security.MessageDigest;

import com.bumptech.glide.load.Key;

public final class ObjectKey implements Key
{
  private final Object object;

  public ObjectKey(@NonNull Object object)
  {
    // Null is rejected here, so later calls never need to check object for null.
    this.object = Preconditions.checkNotNull(object);
  }

  @Override
  public void updateDiskCacheKey(@NonNull MessageDigest messageDigest)
  {
    // Key.CHARSET fixes the encoding, so the digest bytes do not depend on the device's default
    // charset.
    messageDigest.update(object.toString().getBytes(Key.CHARSET));
  }

  @Override
  public boolean equals(Object o)
  {
    if (o instanceof ObjectKey)
    {
      ObjectKey other = (ObjectKey)o;
      return object.equals(other.object);
    }
    return false;
  }

  @Override
  public int hashCode()
  {
    return object.hashCode();
  }

  @Override
  public String toString()
  {
    return "ObjectKey{" + "object=" + object + '}';
  }
}

/*
 * A singleton cache key that adds no bytes to the disk cache digest.
 */
package signature;

import androidx.annotation.NonNull;

import java.security.MessageDigest;

import com.bumptech.glide.load.Key;

public final class EmptyKey implements Key
{
  private static final EmptyKey instance = new EmptyKey();

  private EmptyKey()
  {
  }

  @NonNull
  public static EmptyKey getInstance()
  {
    return instance;
  }

  @Override
  public void updateDiskCacheKey(@NonNull MessageDigest messageDigest)
  {

  }

  @Override
  public String toString()
  {
    return "EmptySignature";
  }
}

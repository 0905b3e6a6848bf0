/*
 * Combines the app version key with the night-mode bits of the current configuration. The same
 * resource then gets separate cache entries in light and dark mode.
 */
package signature;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import androidx.annotation.NonNull;

import com.bumptech.glide.util.Util;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

import com.bumptech.glide.load.Key;

public final class NightModeKey implements Key
{

  private final Key key;

  private final int nightMode;

  private NightModeKey(final int nightMode, final Key key)
  {
    this.nightMode = nightMode;
    this.key = key;
  }

  @NonNull
  public static Key obtain(@NonNull Context context)
  {
    final Key key = AppVersionKeyProvider.getKey(context);
    final Resources resources = context.getResources();
    // Masking keeps only the night bits of uiMode, so other uiMode changes do not alter the key.
    final int nightMode = resources.getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;

    return new NightModeKey(nightMode, key);
  }

  @Override
  public void updateDiskCacheKey(@NonNull final MessageDigest messageDigest)
  {
    key.updateDiskCacheKey(messageDigest);
    // Writes the version key first, then nightMode as 4 big-endian bytes (Integer.SIZE 32 /
    // Byte.SIZE 8). Light and dark mode therefore produce different digests.
    messageDigest.update(ByteBuffer.allocate(Integer.SIZE / Byte.SIZE).putInt(nightMode).array());
  }

  @Override
  public boolean equals(Object object)
  {
    if (object instanceof NightModeKey)
    {
      final NightModeKey other = (NightModeKey)object;
      // Equality needs the same night bits and an equal version key, in line with hashCode and the
      // digest.
      return nightMode == other.nightMode && key.equals(other.key);
    }

    return false;
  }

  @Override
  public int hashCode()
  {
    return Util.hashCode(key, nightMode);
  }
}

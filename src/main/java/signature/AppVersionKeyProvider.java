/*
 * Builds one cache key per package from the app's versionCode and caches it, so cached entries
 * change when the app version changes.
 */
package signature;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import com.bumptech.glide.load.Key;

public final class AppVersionKeyProvider
{
  private static final ConcurrentMap<String, Key> cache = new ConcurrentHashMap<>();

  @Nullable
  private static PackageInfo getPackageInfo(@NonNull Context context)
  {
    try
    {
      // Flags 0 requests only the basic package info, which includes versionCode.
      return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    }
    catch (PackageManager.NameNotFoundException e)
    {
      Log.e("AppVersionSignature", "Cannot resolve info for" + context.getPackageName(), e);
    }
    return null;
  }

  @NonNull
  private static String getVersionString(@Nullable PackageInfo packageInfo)
  {
    // Without package info a random UUID is used, so the key cannot match keys from another
    // process; it is cached per package, so it stays stable for the current one.
    return packageInfo != null ? String.valueOf(packageInfo.versionCode) : UUID.randomUUID().toString();
  }

  /**
   * If two threads miss at once, both build a key but putIfAbsent keeps the first one inserted and
   * both callers return it. For example, versionCode 42 gives ObjectKey("42").
   */
  @NonNull
  public static Key getKey(@NonNull Context context)
  {
    String packageName = context.getPackageName();
    Key result = cache.get(packageName);
    if (result == null)
    {
      result = createKey(context);
      Key toReturn = cache.putIfAbsent(packageName, result);
      if (toReturn != null)
      {
        result = toReturn;
      }
    }

    return result;
  }

  @NonNull
  private static Key createKey(@NonNull Context context)
  {
    String versionString = getVersionString(getPackageInfo(context));
    return new ObjectKey(versionString);
  }

}

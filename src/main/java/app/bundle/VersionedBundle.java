/*
 * Base for data stored as a PersistableBundle tagged with its version and protocol name;
 * subclasses extend toBundle with their own keys. Equality and hash code both come from the
 * marshalled Parcel bytes of toBundle. Two bundles are therefore equal only when they marshal to
 * identical bytes, whatever their class.
 */
package app.bundle;

import android.os.BaseBundle;
import android.os.Parcel;
import android.os.PersistableBundle;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import java.util.Arrays;

@RequiresApi(
        api = 21
)
public abstract class VersionedBundle {
   protected abstract int getVersion();

   public abstract String getProtocolName();

   private byte[] toBytes() {
      // Every equals and hashCode call builds a new bundle and parcel and recycles the parcel
      // after copying out the bytes, so the cost grows with bundle size.
      Parcel p = Parcel.obtain();
      this.toBundle().writeToParcel(p, 0);
      byte[] b = p.marshall();
      p.recycle();
      return b;
   }

   public PersistableBundle toBundle() {
      PersistableBundle b = new PersistableBundle();
      ((BaseBundle)b).putInt("bundle_version", this.getVersion());
      ((BaseBundle)b).putString("protocol_name", this.getProtocolName());
      return b;
   }

   @Override
   public boolean equals(@Nullable Object obj) {
      return obj instanceof VersionedBundle && Arrays.equals(this.toBytes(), ((VersionedBundle)obj).toBytes());
   }

   @Override
   public int hashCode() {
      return Arrays.hashCode(this.toBytes());
   }
}

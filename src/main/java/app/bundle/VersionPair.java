/*
 * Immutable major.minor pair compared by value, so it works as a hash key. toString joins the two
 * with a dot; for example, 2 and 5 give "2.5".
 */
package app.bundle;

import androidx.annotation.Nullable;

import java.util.Arrays;

public class VersionPair {
   private final int major;
   private final int minor;

   public VersionPair(int major, int minor) {
      this.major = major;
      this.minor = minor;
   }

   @Override
   public boolean equals(@Nullable Object obj) {
      return obj instanceof VersionPair && ((VersionPair)obj).major == this.major && ((VersionPair)obj).minor == this.minor;
   }

   @Override
   public int hashCode() {
      // Hashes both parts in order, so equal pairs hash alike, while (1,2) and (2,1) normally hash
      // differently.
      int[] arr = new int[]{this.major, this.minor};
      return Arrays.hashCode(arr);
   }

   @Override
   public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append(this.major);
      sb.append(".");
      sb.append(this.minor);
      return sb.toString();
   }
}

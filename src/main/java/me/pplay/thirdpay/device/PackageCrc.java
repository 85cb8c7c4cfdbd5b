/*
 * Turns a package name into a non-negative int by taking the CRC-32 of its bytes in the platform
 * default charset.
 */
package me.pplay.thirdpay.device;

import java.util.zip.CRC32;

public final class PackageCrc {

   // Drops leading decimal digits until the value fits into an int.
   private static int trimToInt(long value) {
      long trimmed;
      // For example, 4294967295 loses its leading 4 to become 294967295, and 3000000000 becomes 0.
      for(trimmed = value; trimmed > Integer.MAX_VALUE; trimmed = Long.parseLong(String.valueOf(trimmed).substring(1))) {
         ;
      }

      return (int)trimmed;
   }

   public static int crc32Hash(String packageName) {
      if(packageName == null) {
         throw new IllegalArgumentException("package name is not allowed to be null.");
      } else {
         CRC32 crc = new CRC32();
         byte[] bytes = packageName.getBytes();
         crc.update(bytes);
         return trimToInt(crc.getValue());
      }
   }
}

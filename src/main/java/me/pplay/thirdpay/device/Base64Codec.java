/*
 * Converts between bytes and standard Base64 text. The alphabet is A–Z, a–z, 0–9, + and /, with =
 * as padding. A static block fills an encode table (value 0–63 to character) and a decode table
 * (character code to value). encode packs every 3 bytes into 4 characters and pads the last group.
 * decode strips whitespace and checks each character against the decode table, returning null for
 * malformed text instead of throwing.
 */
package me.pplay.thirdpay.device;

public final class Base64Codec {
   /**
    * Indexed by character code below 128. It holds 0–63 for alphabet characters and -1 for every
    * other code, which is what isBase64Char tests. The -1 entries include '=' and whitespace,
    * because the first loop marks all slots -1 before the alphabet ones are assigned.
    */
   private static final byte[] decodeTable = new byte[128];
   private static final char[] encodeTable = new char[64];

   static {
      for(int index = 0; index < 128; ++index) {
         decodeTable[index] = (byte)-1;
      }

      for(int c = 90; c >= 65; --c) {
         decodeTable[c] = (byte)(c - 65);
      }

      for(int c = 122; c >= 97; --c) {
         decodeTable[c] = (byte)(c - 97 + 26);
      }

      for(int c = 57; c >= 48; --c) {
         decodeTable[c] = (byte)(c - 48 + 52);
      }

      decodeTable[43] = 62;
      decodeTable[47] = 63;

      // encodeTable is the inverse of decodeTable: indexes 0–25 give 'A'–'Z', 26–51 give 'a'–'z',
      // 52–61 give '0'–'9', then come '+' and '/'.
      for(int index = 0; index <= 25; ++index) {
         encodeTable[index] = (char)(index + 65);
      }

      int letter = 0;

      for(int index = 26; index <= 51; ++index) {
         encodeTable[index] = (char)(letter + 97);
         ++letter;
      }

      int digit = 0;

      for(int index = 52; index <= 61; ++index) {
         encodeTable[index] = (char)(digit + 48);
         ++digit;
      }

      encodeTable[62] = 43;
      encodeTable[63] = 47;
   }

   /**
    * Returns null for null input and "" for an empty array. The output has 4 characters per
    * started 3-byte group, so 5 bytes (40 bits: one full group, remainder 16) give 8 characters.
    */
   public static String encode(byte[] data) {
      String result;
      if(data == null) {
         result = null;
      } else {
         int bitCount = data.length * 8;
         if(bitCount == 0) {
            result = "";
         } else {
            int remainder = bitCount % 24;
            int groupCount = bitCount / 24;
            char[] out;
            if(remainder != 0) {
               out = new char[(groupCount + 1) * 4];
            } else {
               out = new char[groupCount * 4];
            }

            int group = 0;
            int inIndex = 0;
            int outIndex = 0;

            // Each full group splits the 24 bits of three bytes into four 6-bit indexes. For 0x4D
            // 0x61 0x6E: 77>>2=19 'T', (1<<4)|(97>>4)=22 'W', (110>>6)|(1<<2)=5 'F', 110&63=46
            // 'u', giving "TWFu".
            while(group < groupCount) {
               byte first = data[inIndex];
               byte second = data[inIndex + 1];
               byte third = data[inIndex + 2];
               inIndex += 3;
               byte secondLow = (byte)(second & 15);
               byte firstLow = (byte)(first & 3);
               byte firstHigh;
               // Java bytes are signed, so >> copies the sign bit into the high bits. For negative
               // bytes the XOR with 192 (and 240 and 252 below) clears those copied bits so the
               // index stays in 0–63; for example 0x80 yields 32, as an unsigned shift would.
               if((first & 128) == 0) {
                  firstHigh = (byte)(first >> 2);
               } else {
                  firstHigh = (byte)(192 ^ first >> 2);
               }

               byte secondHigh;
               if((second & 128) == 0) {
                  secondHigh = (byte)(second >> 4);
               } else {
                  secondHigh = (byte)(240 ^ second >> 4);
               }

               byte thirdHigh;
               if((third & 128) == 0) {
                  thirdHigh = (byte)(third >> 6);
               } else {
                  thirdHigh = (byte)(252 ^ third >> 6);
               }

               out[outIndex] = encodeTable[firstHigh];
               out[outIndex + 1] = encodeTable[(byte)(firstLow << 4 | secondHigh)];
               out[outIndex + 2] = encodeTable[(byte)(thirdHigh | secondLow << 2)];
               out[outIndex + 3] = encodeTable[third & 63];
               ++group;
               outIndex += 4;
            }

            // With one byte left, its 8 bits fill one index plus 2 bits shifted into a second
            // index whose low bits are zero. Two '=' characters (61) follow.
            if(remainder == 8) {
               byte first = data[inIndex];
               byte firstLow = (byte)(first & 3);
               byte firstHigh;
               if((first & 128) == 0) {
                  firstHigh = (byte)(first >> 2);
               } else {
                  firstHigh = (byte)(192 ^ first >> 2);
               }

               out[outIndex] = encodeTable[firstHigh];
               out[outIndex + 1] = encodeTable[(byte)(firstLow << 4)];
               out[outIndex + 2] = 61;
               out[outIndex + 3] = 61;
            } else if(remainder == 16) {
               byte first = data[inIndex];
               byte second = data[inIndex + 1];
               byte secondLow = (byte)(second & 15);
               byte firstLow = (byte)(first & 3);
               byte firstHigh;
               if((first & 128) == 0) {
                  firstHigh = (byte)(first >> 2);
               } else {
                  firstHigh = (byte)(192 ^ first >> 2);
               }

               byte secondHigh;
               if((second & 128) == 0) {
                  secondHigh = (byte)(second >> 4);
               } else {
                  secondHigh = (byte)(240 ^ second >> 4);
               }

               out[outIndex] = encodeTable[firstHigh];
               out[outIndex + 1] = encodeTable[(byte)(firstLow << 4 | secondHigh)];
               out[outIndex + 2] = encodeTable[(byte)(secondLow << 2)];
               out[outIndex + 3] = 61;
            }

            result = new String(out);
         }
      }

      return result;
   }

   private static boolean isPad(char c) {
      boolean pad;
      if(c != 61) {
         pad = false;
      } else {
         pad = true;
      }

      return pad;
   }

   /**
    * Returns null for null input, for a length that is not a multiple of 4 after whitespace
    * removal, for any character outside the alphabet, or for misplaced padding. Text made only of
    * whitespace gives an empty array.
    */
   public static byte[] decode(String text) {
      byte[] result;
      if(text == null) {
         result = null;
      } else {
         char[] chars = text.toCharArray();
         int length;
         if(chars == null) {
            length = 0;
         } else {
            length = 0;

            // Drop whitespace by compacting the remaining characters in place.
            for(int index = 0; index < chars.length; ++index) {
               char c = chars[index];
               int whitespace;
               // Only space, CR, LF and tab are skipped; any other non-alphabet character stays
               // and later makes decode return null.
               if(c != 32 && c != 13 && c != 10 && c != 9) {
                  whitespace = 0;
               } else {
                  whitespace = 1;
               }

               if(whitespace == 0) {
                  chars[length] = chars[index];
                  ++length;
               }
            }
         }

         if(length % 4 != 0) {
            result = null;
         } else {
            int quadCount = length / 4;
            if(quadCount == 0) {
               result = new byte[0];
            } else {
               // Sized for full quads only. A padded last quad makes the result get copied into a
               // shorter array below.
               byte[] bytes = new byte[quadCount * 3];
               int quad = 0;
               int inIndex = 0;
               int outIndex = 0;

               // Every quad except the last must hold four alphabet characters, so an '=' anywhere
               // before the final quad yields null.
               for(; quad < quadCount - 1; ++quad) {
                  char c1 = chars[inIndex];
                  if(!isBase64Char(c1)) {
                     return null;
                  }

                  char c2 = chars[inIndex + 1];
                  if(!isBase64Char(c2)) {
                     return null;
                  }

                  char c3 = chars[inIndex + 2];
                  if(!isBase64Char(c3)) {
                     return null;
                  }

                  char c4 = chars[inIndex + 3];
                  if(!isBase64Char(c4)) {
                     return null;
                  }

                  inIndex += 4;
                  byte v1 = decodeTable[c1];
                  byte v2 = decodeTable[c2];
                  byte v3 = decodeTable[c3];
                  byte v4 = decodeTable[c4];
                  // Four 6-bit values rebuild three bytes. Because the values are 0–63, >> brings
                  // in no sign bits, and the byte cast drops bits shifted above 8.
                  bytes[outIndex] = (byte)(v1 << 2 | v2 >> 4);
                  bytes[outIndex + 1] = (byte)((v2 & 15) << 4 | 15 & v3 >> 2);
                  bytes[outIndex + 2] = (byte)(v3 << 6 | v4);
                  outIndex += 3;
               }

               // The last quad decides the output length: four alphabet characters give 3 bytes,
               // "xy==" gives 1 and "xyz=" gives 2. Any other mix, such as '=' followed by a
               // letter, returns null.
               char c1 = chars[inIndex];
               if(!isBase64Char(c1)) {
                  result = null;
               } else {
                  char c2 = chars[inIndex + 1];
                  if(!isBase64Char(c2)) {
                     result = null;
                  } else {
                     byte v1 = decodeTable[c1];
                     byte v2 = decodeTable[c2];
                     char c3 = chars[inIndex + 2];
                     char c4 = chars[inIndex + 3];
                     if(isBase64Char(c3) && isBase64Char(c4)) {
                        byte v3 = decodeTable[c3];
                        byte v4 = decodeTable[c4];
                        bytes[outIndex] = (byte)(v1 << 2 | v2 >> 4);
                        bytes[outIndex + 1] = (byte)(15 & v3 >> 2 | (v2 & 15) << 4);
                        bytes[outIndex + 2] = (byte)(v4 | v3 << 6);
                        return bytes;
                     }

                     if(isPad(c3) && isPad(c4)) {
                        // The bits after the final byte must be zero, as encode writes them, so
                        // non-canonical text is rejected. For "TQ==": v1=19, v2=16, 16&15=0, and
                        // the byte is 76|1 = 77.
                        if((v2 & 15) != 0) {
                           return null;
                        }

                        byte[] trimmed = new byte[1 + quad * 3];
                        System.arraycopy(bytes, 0, trimmed, 0, quad * 3);
                        trimmed[outIndex] = (byte)(v1 << 2 | v2 >> 4);
                        return trimmed;
                     }

                     if(!isPad(c3) && isPad(c4)) {
                        byte v3 = decodeTable[c3];
                        // Likewise the two bits left over in the third value must be zero.
                        if((v3 & 3) != 0) {
                           return null;
                        }

                        byte[] trimmed = new byte[2 + quad * 3];
                        System.arraycopy(bytes, 0, trimmed, 0, quad * 3);
                        trimmed[outIndex] = (byte)(v1 << 2 | v2 >> 4);
                        trimmed[outIndex + 1] = (byte)(15 & v3 >> 2 | (v2 & 15) << 4);
                        return trimmed;
                     }

                     result = null;
                  }
               }
            }
         }
      }

      return result;
   }

   private static boolean isBase64Char(char c) {
      // The c < 128 check stops non-ASCII characters from indexing past the 128-entry table.
      return c < 128 && decodeTable[c] != -1;
   }
}

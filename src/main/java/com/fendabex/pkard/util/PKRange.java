package com.fendabex.pkard.util;

/*
 Range objects represent a range of characters, where the first character has an index of 0.
 */
public class PKRange {

    /**
     * Zero-based index of the first character; a default instance has location 0 and length 0.
     */
    public int location;
    public int length;

    /*
  Prototype:
     public static PKRange PKCopyRange(PKRange from);

  Description:
     Returns a range with the same location and length of the range that is passed in.
 */
    public static PKRange PKCopyRange(PKRange from) {
        // Returns a new object, so changing the copy leaves from untouched.
        return PKMakeRange(from.location, from.length);
    }

    /*
     Prototype:
     public static PKRange PKIntersectionRange(PKRange rangeA, PKRange rangeB);

     Description:
     Returns Intersection range of 2 ranges .
    */
    public static PKRange PKIntersectionRange(PKRange rangeA, PKRange rangeB) {

        // Stays at location 0, length 0 when the two ranges do not meet, and that is what is
        // returned then.
        PKRange range = new PKRange();

        /* check if location of both the ranges is same
           and return either rangeA / rangeB
         */
        if ((rangeA.location == rangeB.location) && (rangeA.length == rangeB.length)) {
            range.location = rangeA.location;
            range.length = rangeA.length;

            return range;
        }

        /* check if location of both the ranges is same and length is different
           then return lesser range
         */
        if ((rangeA.location == rangeB.location) && rangeA.length != rangeB.length) {
            range.location = rangeA.location;
            if (rangeA.length < rangeB.length) {
                range.length = rangeA.length;
            } else {
                range.length = rangeB.length;
            }

            return range;
        }

        /* check if location can intersect
          check if range approaches
           - For rangeA & rangeB
         */
        if (rangeA.location < rangeB.location) {
            // Ranges that only touch give length 0. Example: A{2,5} and B{4,6}: A ends at 7, which
            // is at least 4, so the result is location 4, length 3.
            if ((rangeA.location + rangeA.length) >= rangeB.location) {
                range.location = rangeB.location;
                range.length = Math.min(rangeA.location + rangeA.length, rangeB.location + rangeB.length) - rangeB.location;
            }
        } else if (rangeB.location < rangeA.location) {
            if ((rangeB.location + rangeB.length) >= rangeA.location) {
                range.location = rangeA.location;
                range.length = Math.min(rangeA.location + rangeA.length, rangeB.location + rangeB.length) - rangeA.location;
            }
        }

        return range;
    }

    /*
    Prototype:
       public static PKRange PKMakeRange(int location, int length);

    Description:
       Returns a PKRange with the specified location and length.
   */
    public static PKRange PKMakeRange(int location, int length) {
        PKRange range = new PKRange();

        range.location = location;
        range.length = length;

        return range;
    }

    /*
     Prototype:
     public static int PKMaxRange(PKRange range);

     Description:
     Returns the maximum range of a range (location + length).
    */
    public static int PKMaxRange(PKRange range) {
        // One past the last index. Example: location 3, length 4 gives 7.
        return range.location + range.length;
    }

    /*
    Prototype:
    public static java.lang.String PKStringFromRange(PKRange range);

    Description:
       Returns a string representation of a PKRange. You can use this method, for example,
       to obtain a string description of the range of selected text.
       The format is "{location, length}", which PKRangeFromString reads back.
  */
    public static String PKStringFromRange(PKRange range) {
        return String.format("{%d, %d}", range.location, range.length);
    }

    /*
    Prototype:
    public static PKRange PKUnionRange(PKRange rangeA, PKRange rangeB);

    Description:
       Returns the union range of two ranges.
   */
    public static PKRange PKUnionRange(PKRange rangeA, PKRange rangeB) {
        PKRange range = new PKRange();

        /* check if location of both the ranges is same
           and return either rangeA / rangeB
         */
        if ((rangeA.location == rangeB.location) && (rangeA.length == rangeB.length)) {
            range.location = rangeA.location;
            range.length = rangeA.length;

            return range;
        }

        /*check if location of both is same and length is different
         */
        if ((rangeA.location == rangeB.location) && (rangeA.length != rangeB.length)) {
            range.location = rangeA.location;

            if (rangeA.length > rangeB.length) {
                range.length = rangeA.length;
            } else {
                range.length = rangeB.length;
            }

            return range;
        }


        // When the ranges do not overlap, the result also spans the gap between them. Example:
        // A{1,2} and B{5,3} give location 1, length 7.
        if (rangeA.location < rangeB.location) {
            range.location = rangeA.location;
            range.length = Math.max(rangeA.location + rangeA.length, rangeB.location + rangeB.length) - rangeA.location;
        } else {
            range.location = rangeB.location;
            range.length = Math.max(rangeA.location + rangeA.length, rangeB.location + rangeB.length) - rangeB.location;
        }

        return range;
    }

    /*Prototype:
        public boolean PKEqualRanges(PKRange rangeA, PKRange rangeB);

     Description:
    TRUE if rangeA is equal to rangeB, otherwise FALSE.
    */
    public boolean PKEqualRanges(PKRange rangeA, PKRange rangeB) {
        // Instance method, so callers need an instance, although no field of this object is read.
        return rangeA.location == rangeB.location && rangeA.length == rangeB.length;
    }

    /*Prototype:
    public boolean PKLocationInRange(int index, PKRange range);

    Description:
       TRUE if index is within range, otherwise FALSE.
  */
    public boolean PKLocationInRange(int index, PKRange range) {
        // The end is exclusive. Example: location 2, length 3 contains 2, 3 and 4 but not 5.
        return index >= range.location && (index - range.location) < range.length;
    }

    /*
     Prototype:
        public static PKRange PKRangeFromString(String string);
    Description:
       Returns a PKRange from a string representation. The first two whole numbers found in
       the string become the location and the length.
  */
    public static PKRange PKRangeFromString(String string) {
        int[] numbers = new int[2];
        int j = 0;
        for (int i = 0; i < string.length(); i++) {
            if (j == 2) {
                break;
            }
            try {
                // A run of digits is one number, so "{12, 5}" gives location 12 and length 5.
                // Non-digit characters are skipped.
                numbers[j] = numbers[j] * 10 + Integer.parseInt(String.valueOf(string.charAt(i)));
                if (i + 1 == string.length() || !Character.isDigit(string.charAt(i + 1))) j++;
            } catch (NumberFormatException ignored) {
            }
        }

        // With only one number found, the length stays 0. With no digit, a range at location 0 with
        // length 0 is returned.
        if (j >= 1 && j <= 2) {
            PKRange range = new PKRange();
            range.location = numbers[0];
            range.length = numbers[1];
            return range;
        }
        return new PKRange();
    }
}

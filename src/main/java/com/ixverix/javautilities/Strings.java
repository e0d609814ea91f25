package com.ixverix.javautilities;

/**
 * Basic string related functions that the Android API is lacking
 */
public class Strings {
    /**
     * Compares two version numbers.
     * @param a - The first version number. Must not be null.
     * @param b - The second version number. Must not be null.
     * @return - A negative value if a < b, 0 if a == b, and a positive value if a > b.
     */
    public static int versionCompare(String a, String b) {
        // Split into their important parts
        String[] partsA = a.split("\\.");
        // Each dot-separated part is compared as an integer, so "1.10" is greater than "1.9". If
        // all shared parts match, the one with more parts is greater: "4.0.3" > "4.0", and "4.0.0"
        // > "4.0".
        String[] partsB = b.split("\\.");

        // A non-numeric part at the first differing position makes Integer.valueOf throw
        // NumberFormatException.
        int i = 0;

        // Progress through the version number parts until one is found to not be equal
        // Parts written differently, such as "01" and "1", are equal when their numbers are.
        while (i < partsA.length && i < partsB.length && (partsA[i].equals(partsB[i]) || Integer.valueOf(partsA[i]).equals(Integer.valueOf(partsB[i])))) {
            i++;
        }

        // Check for special cases (if reaching the end of either us reached the end of the other)
        if (i < partsA.length && i < partsB.length) {
            // Here, the current part for each must be equal, but aren't
            return Integer.signum(Integer.valueOf(partsA[i]).compareTo(Integer.valueOf(partsB[i])));
        }

        // Use the difference between the number of parts
        return Integer.signum(partsA.length - partsB.length);
    }
}

package ru.drarelor.merchant.utils.updateapp;

/**
 * A dotted version name such as "1.4.2.117"; parts that are not numbers count as 0.
 */
public class BuildVersion {

    private final int[] parts;

    public BuildVersion(String version) {
        // "1.4" gives [1, 4]. Missing parts compare as 0, so "1.4" equals "1.4.0".
        String[] s = version.trim().split("\\.");
        parts = new int[s.length];
        for (int i = 0; i < s.length; i++) {
            try {
                // Non-digits are stripped, so "2b" reads 2. An empty or oversized part throws and
                // becomes 0.
                parts[i] = Integer.parseInt(s[i].replaceAll("\\D", ""));
            } catch (NumberFormatException e) {
                parts[i] = 0;
            }
        }
    }

    private int part(int i) {
        return i < parts.length ? parts[i] : 0;
    }

    /**
     * Whether this version is higher than the other. Without completeCheck only the first three
     * parts (major, minor, patch) count; with it the build number too.
     */
    public boolean isHigher(BuildVersion other, boolean completeCheck) {
        int n = completeCheck ? Math.max(parts.length, other.parts.length) : 3;
        for (int i = 0; i < n; i++) {
            if (part(i) != other.part(i))
                return part(i) > other.part(i);
        }
        // Equal versions are not higher.
        return false;
    }

    @Override
    public String toString() {
        // Prints the parsed numbers, so "v1.2" prints "1.2".
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.length; i++)
            sb.append(i > 0 ? "." : "").append(parts[i]);
        return sb.toString();
    }
}

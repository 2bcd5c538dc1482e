/*
 * Orders version strings by their dot-separated integer parts; a part that isn't a plain integer
 * makes compareTo throw NumberFormatException.
 */
package com568e.portal568play.sdk;

/**
 * A dotted version name compared number by number, so "1.10" is newer than "1.9" and "1.2" equals
 * "1.2.0".
 */
class Version implements Comparable<Version> {
    private String version;

    public Version(String version) {
        this.version = version;
    }

    @Override
    public int compareTo(Version other) {
        String[] parts = version.split("\\.");
        String[] otherParts = other.version.split("\\.");
        int length = Math.max(parts.length, otherParts.length);
        for (int i = 0; i < length; i++) {
            // Missing trailing parts count as 0: "1.2" against "1.2.1" runs three rounds, compares
            // 0 with 1 in the last, and returns -1.
            int part = i < parts.length ? Integer.parseInt(parts[i]) : 0;
            int otherPart = i < otherParts.length ? Integer.parseInt(otherParts[i]) : 0;
            if (part != otherPart) {
                return part < otherPart ? -1 : 1;
            }
        }
        return 0;
    }
}

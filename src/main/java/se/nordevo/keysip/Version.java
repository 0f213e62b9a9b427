/*
 * Reports a fixed build version string through one static accessor.
 */
package se.nordevo.keysip;

final public class Version {
    public static String getVersion() {
        return "3.4.0-alpha1-1-ge57b77d-dirty";
    }
}

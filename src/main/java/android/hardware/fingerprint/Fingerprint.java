/*
 * An empty class with no fields or methods; it declares only the type.
 */
package android.hardware.fingerprint;

public class Fingerprint {

}

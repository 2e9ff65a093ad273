/*
 * Stand-in for the PLM server's API: fresh random ids.
 */
package matrix.util;

public class UUID {

	/** A fresh random id in hexadecimal. */
	public static String getNewUUIDHEXString() {
		return java.util.UUID.randomUUID().toString().replace("-", "");
	}
}

/*
 * Empty serializable class with a fixed serialVersionUID and no members.
 */
package ims.util;

import java.io.Serializable;

public class SerializableObject implements Serializable {

	private static final long serialVersionUID = 6077746978466148596L;

}

/*
 * A checked exception that has no fields and no constructors beyond the default one.
 */
package com.weltetra.nnvncviewer.exception;

public class RewindNeededException extends Exception {

	private static final long serialVersionUID = -9207348549130129338L;

}

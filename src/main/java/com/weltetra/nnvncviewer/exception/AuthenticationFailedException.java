/*
 * A checked exception for a failed authentication that carries the numeric result code along with
 * an optional message and cause.
 */
package com.weltetra.nnvncviewer.exception;

public class AuthenticationFailedException extends Exception {
	
	private static final long serialVersionUID = -9207348549130129338L;
	/**
	 * The no-argument constructor leaves this at 0; the other constructors set it explicitly.
	 */
	private int authenticationResult;
	
	public AuthenticationFailedException() {

	}

	public AuthenticationFailedException(String message, int authenticationResult) {
		super(message);
		this.authenticationResult = authenticationResult;
	}

	public AuthenticationFailedException(Throwable cause, int authenticationResult) {
		super(cause);
		this.authenticationResult = authenticationResult;
	}

	public AuthenticationFailedException(String message, Throwable cause, int authenticationResult) {
		super(message, cause);
		this.authenticationResult = authenticationResult;
	}

	public int getAuthenticationResult() {
		return authenticationResult;
	}
}

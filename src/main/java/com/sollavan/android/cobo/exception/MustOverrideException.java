package com.sollavan.android.cobo.exception;

/**
 *
 * used to tell a method or function, including callback or completion handler, will be overrode
 * if this exception is thrown
 * 
 */
@SuppressWarnings("serial")
public class MustOverrideException extends Exception {

	/**
	 * Checked exception, so callers must catch or declare it; every constructor only hands its
	 * arguments to Exception.
	 */
	public MustOverrideException() {
		super();
	}

	public MustOverrideException(String detailMessage) {
		super(detailMessage);
	}

	public MustOverrideException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public MustOverrideException(Throwable throwable) {
		super(throwable);
	}
}

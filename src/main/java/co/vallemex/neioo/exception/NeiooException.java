/*
 * Defines the SDK's checked exception, which carries a numeric error code instead of a message
 * string. The message is worked out from the code each time it is asked for, and any wrapped
 * exception is kept in its own field.
 */
package co.vallemex.neioo.exception;

/**
 * This class represents a exception of Neioo SDK.
 */
public class NeiooException extends Exception {
	public static final int ERROR_CODE_INVALID_APPKEY = -10001;
	public static final int ERROR_CODE_INVALID_CALLBACK = -10002;
	public static final int ERROR_CODE_HASNT_INIT = -10003;
	public static final int ERROR_CODE_NOTIFICATION_CAMPAIGN_DOESNT_EXIST = -10004;
	
	/**
	 * Stays 0 when no code is given. Zero matches no constant, so the message for it is empty.
	 */
	private int errorCode = 0;
	private Exception innerException;
	
	public NeiooException(int errorCode) {
		this.errorCode = errorCode;
	}
	
	public NeiooException(int errorCode, Exception e) {
		this.errorCode = errorCode;
		this.innerException = e;
	}
	
	/**
	 * Looks up only the code that is passed in, not this instance's code. Unknown codes fall
	 * through the switch and return "". For example, getErrorMessage(-10003) returns the setup
	 * hint.
	 */
	public String getErrorMessage(int errorCode){
		String errorMessage = "";
		
		switch(errorCode) {
		case ERROR_CODE_INVALID_APPKEY:
			errorMessage = "invalid app key";
			break;
		case ERROR_CODE_INVALID_CALLBACK:
			errorMessage = "invalid callback";
			break;
		case ERROR_CODE_HASNT_INIT:
			errorMessage = "Neioo has not been setup yet. Please use 'setup' to initialize first.";
			break;
		case ERROR_CODE_NOTIFICATION_CAMPAIGN_DOESNT_EXIST:
			errorMessage = "Notification campaign doesn't exist";
			break;
		}
		
		return errorMessage;
	}
	
	/**
	 * The wrapped exception is stored here rather than given to the superclass, so it is reachable
	 * only through this getter.
	 */
	public Exception getInnerException(){
		return this.innerException;
	}
	
	@Override
	public String getMessage(){
		// Replaces the superclass message, so the text always follows errorCode.
		return getErrorMessage(this.errorCode);
	}
}

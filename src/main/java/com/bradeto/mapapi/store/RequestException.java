package com.bradeto.mapapi.store;

/**
 * A failed request, with its BradetoErrors code.
 */
public class RequestException extends Exception
{
	private final int errorCode;

	public RequestException(int errorCode, Exception cause)
	{
		super("error " + errorCode, cause);
		this.errorCode = errorCode;
	}

	public int getErrorCode()
	{
		return errorCode;
	}
}

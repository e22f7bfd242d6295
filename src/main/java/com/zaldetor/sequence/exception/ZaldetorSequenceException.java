package com.zaldetor.sequence.exception;

/**
 * Checked exception for every failure while loading or reading a Zaldetor Sequence.
 */
public class ZaldetorSequenceException extends Exception {

	private static final long serialVersionUID = 1L;

	public ZaldetorSequenceException(String message){
		super(message);
	}

	public ZaldetorSequenceException(Exception cause){
		super(cause);
	}
}

package com.ralrelix.dtv;

/**
 * Unchecked: it extends RuntimeException, so callers need not declare or catch it.
 */
public class PlayerException extends RuntimeException {

	private static final long serialVersionUID = 1L;
	
	PlayerException() {
        super();
    }

    PlayerException(String detailMessage) {
        super();
    }

    PlayerException(String message, Throwable cause) {
        super();
    }

    PlayerException(Throwable cause) {
        super();
    }
}

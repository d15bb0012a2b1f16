/*
 * Unchecked exception whose four package-private constructors just pass their arguments to
 * RuntimeException, so only code in this package can create one.
 */
package com.ralrelix.dtv;

public class PlayerException extends RuntimeException {

	private static final long serialVersionUID = 1L;
	
	PlayerException() {
        super();
    }

    PlayerException(String detailMessage) {
        super(detailMessage);
    }

    PlayerException(String message, Throwable cause) {
        super(message, cause);
    }

    PlayerException(Throwable cause) {
        super(cause);
    }
}

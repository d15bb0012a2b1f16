/*
 * Unchecked exception whose four package-private constructors just pass their arguments to
 * RuntimeException, so only code in this package can create one.
 */
package com.ralrelix.dtv;

public class DvbRecordException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	DvbRecordException() {
		super();
	}
	
	DvbRecordException(String detailMessage) {
        super(detailMessage);
    }

    DvbRecordException(String message, Throwable cause) {
        super(message, cause);
    }

    DvbRecordException(Throwable cause) {
        super(cause);
    }
}

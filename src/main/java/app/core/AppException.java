/*
 * Exception that carries its own id, message text and optional details, kept apart from the
 * Throwable message and cause. Most constructors chain into the (id, Exception, message) form,
 * which stores the cause and records constructionStack; the (id, message, details) form then sets
 * details. The copy constructor only copies id, message and details through copyFrom, so no cause
 * is set and constructionStack stays null.
 */
package app.core;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class AppException extends Exception {

	private String id;
	private String message;
	private String details;
	public Exception constructionStack;

	static {
		new Companion(null);
	}
	
	public AppException(String id, String message) {
		this(id, message, (String)null);
	}

	/**
	 * Copy constructor
	 */
	public AppException(AppException error) {
		this.copyFrom(error);
	}
	
	public AppException(Exception error, String message) {
		this("error", error, message);
	}

	public AppException(Exception error, String message, int i, DefaultConstructorMarker marker) {
		// Bit 2 of i picks the message: with i = 2 it comes from error.getMessage(), or null when
		// error is null; with i = 0 the given message is kept.
		this(error, (i & 2) != 0 ? error != null ? error.getMessage() : null : message);
	}
	

	public AppException(String id, Exception error, String message) {
		super(error);

		this.id = id;
		this.message = message;

		// Records the stack where this exception was built, readable through getConstructionStack.
		constructionStack = new Exception();
	}

	public AppException(String id, String message, String details) {
		this(id, (Exception)null, message);
		this.details = details;
	}


	public final Exception getConstructionStack() {
		Exception b;

		b = constructionStack;

		return b;
	}

	public final String getId() {
		return this.id;
	}

	public final String getDetails() {
		return this.details;
	}

	/**
	 * Returns the stored message field, not Throwable.getMessage(), which here holds
	 * cause.toString() or null.
	 */
	public final String getMessageText() {
		return this.message;
	}

	@Override
	public String toString() {
		// For id "net" and message "down" this gives id=net, message=down" and then, when details
		// are set, a line "internal..." followed by the details.
		String msg = "id=" + this.id + ", message=" + this.message + "\"";
		if (this.details != null) {
			msg += "\ninternal...\n" + this.details;
		}
		return msg;
	}

	public final void setDetails(String details) {
		this.details = details;
	}

	public final void copyFrom(AppException error) {
		this.id = error.id;
		this.message = error.message;
		this.details = error.details;
	}
	
	public static final class Companion {
		private Companion() {
		}

		public/* synthetic */ Companion(DefaultConstructorMarker marker) {
			this();
		}
	}
}

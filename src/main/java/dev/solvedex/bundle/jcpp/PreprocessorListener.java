package dev.solvedex.bundle.jcpp;

import org.anarres.cpp.LexerException;
import org.anarres.cpp.Source;

import javax.annotation.Nonnull;

/**
 * An interface implemented by the Preprocessor's parents to handle
 * output from it. These functions must be implemented as it has
 * no explicit default implementation.
 */
public interface PreprocessorListener {
	/**
	 * Handle a warning.
	 * 
	 * @param s the source of the warning
	 * @param line the line where the warning occurred
	 * @param column the column where the warning occurred
	 * @param msg the warning message
	 * @throws LexerException if an exception occurred. This should occur only from
	 * inner calls.
	 */
	void handleWarning(@Nonnull Source s, int line, int column, @Nonnull String msg)
			throws LexerException;


	/**
	 * Handle an error.
	 * 
	 * @param s the source of the error
	 * @param line the line where the error occurred
	 * @param column the column where the error occurred
	 * @param msg the error message
	 * @throws LexerException if an exception occurred. This should occur only from
	 * inner calls.
	 */
	void handleError(@Nonnull Source s, int line, int column, @Nonnull String msg)
			throws LexerException;


	/**
	 * Handles a change of source.
	 * 
	 * @param s the source that has now changed
	 * @param e the event that occurred on the source.
	 */
	void handleSourceChange(@Nonnull Source s, @Nonnull SourceChangeEvent e);


	/** The kind of change that happened to a source. */
	enum SourceChangeEvent {
		/** Suspend current context. */
		SUSPEND,
		/** Create a new context. */
		PUSH,
		/** Pop the topmost context. */
		POP,
		/** Resume previous context. */
		RESUME
	}
}

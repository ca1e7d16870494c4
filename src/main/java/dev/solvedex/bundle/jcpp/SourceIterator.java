package dev.solvedex.bundle.jcpp;

import org.anarres.cpp.LexerException;
import org.anarres.cpp.Source;
import org.anarres.cpp.Token;

import java.io.IOException;
import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.annotation.Nonnull;

/**
 * An iterator implementation that wraps tokens from a Source.
 */
public class SourceIterator implements Iterator<Token> {

	/** The source to wrap. */
	private final Source source;
	/** A token one in front of the return value. */
	private Token tok;

	/**
	 * Creates a new SourceIterator wrapping the given source.
	 * 
	 * @param s
	 *            the source to wrap
	 */
	public SourceIterator(@Nonnull Source s) {
		this.source = s;
		this.tok = null;
	}

	/**
	 * Sets the <code>tok</code> to be the token to be returned.
	 */
	private void advance() {
		try {
			// tok is a one-token lookahead that is fetched only when empty, so repeated hasNext
			// calls consume nothing.
			if (tok == null) {
				tok = source.token();
			}
		} catch (LexerException e) {
			// Iterator methods cannot throw checked exceptions, so these are rethrown unchecked.
			throw new IllegalStateException(e);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public boolean hasNext() {
		advance();
		// EOF is never handed out and stays buffered, so hasNext keeps returning false.
		return tok.getType() != Token.EOF;
	}

	public Token next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}

		Token t = tok;
		tok = null;
		return t;
	}

	public void remove() {
		throw new UnsupportedOperationException();
	}
}

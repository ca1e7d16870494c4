package dev.solvedex.bundle.jcpp;

/**
 * Optional preprocessor features that can be enabled or disabled.
 */
public enum Feature {
	/** Supports Digraphs and the ## shorthand. */
	DIGRAPHS,
	/** Supports Trigraphs. */
	TRIGRAPHS,
	/** Provides line numbers and file names in tokens. */
	LINEMARKERS,
	/** Reduces C specific warnings and errors. */
	CSYNTAX,
	/** Adds comments to token stream. */
	KEEPCOMMENTS,
	/** Adds comments to token stream, including in directives. */
	KEEPALLCOMMENTS,
	/** Enables debug features. */
	DEBUG,
	/** Enables Objective C Syntax. */
	OBJCSYNTAX,
	/** Enables the use of the <code>#include_next</code> directive. */
	INCLUDENEXT, 
	/** Enables the use of the <code>#pragma once</code> directive. */
	PRAGMA_ONCE
}

package dev.solvedex.bundle.jcpp;

/**
 * Warnings that can be issued or not.
 */
public enum Warning {
	/** Trigraphs appear in input. */
	TRIGRAPHS, 
	/** Multiple inclusion of a single header. */
	IMPORT, 
	/** #undef for undefined macro. */
	UNDEF, 
	/** Unused macro definition. */
	UNUSED_MACROS, 
	/** #endif label. */
	ENDIF_LABELS,
	/** Warnings become errors. */
	ERROR;
}

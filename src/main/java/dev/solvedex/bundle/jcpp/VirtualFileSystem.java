package dev.solvedex.bundle.jcpp;

import org.anarres.cpp.VirtualFile;

import javax.annotation.Nonnull;

/**
 * An interface to a virtual file system. Implementations which have a sense
 * of path can determine meaningful include chains.
 */
public interface VirtualFileSystem {
	/**
	 * Return a reference to the file specified by path.
	 * 
	 * @param path
	 *            the path to the file
	 * @return the file, non null even if it does not exist
	 */
	@Nonnull
	VirtualFile getFile(@Nonnull String path);

	/**
	 * Return a reference to the file specified by a parent path and a name.
	 * 
	 * @param dir
	 *            the parent path
	 * @param name
	 *            the path to the file
	 * @return the file, non null even if it does not exist
	 */
	@Nonnull
	VirtualFile getFile(@Nonnull String dir, @Nonnull String name);
}

/*
 * Exposes JDK file, path, class-cache and future operations as static methods callable from Java.
 * Most methods spread an array argument into the varargs slot of the matching java.nio.file.Files
 * call and return its result unchanged. No state is shared and no call order is needed, so each
 * method can be used on its own. Exceptions from the JDK propagate as they are, and @Throws
 * declares IOException so Java callers must catch or rethrow it.
 */
package kotlin.streams.jdk8

import java.io.IOException
import java.nio.file.CopyOption
import java.nio.file.DirectoryStream
import java.nio.file.FileStore
import java.nio.file.FileSystemException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.nio.file.attribute.FileAttribute
import java.nio.file.attribute.FileTime
import java.nio.file.attribute.PosixFilePermission
import java.nio.file.attribute.UserPrincipal
import java.util.concurrent.CompletableFuture

/**
 * Static forwarders to java.nio.file and other JDK APIs.
 */
object StreamsKtExternalSyntheticApiModelOutline0 {
    /**
     * Returns the size in bytes as reported by Files.size; the size of a non-regular file depends
     * on the file system.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun fileSize(path: Path): Long {
        return Files.size(path)
    }

    /**
     * The attribute name takes the form "view:name", such as "basic:size"; an empty options array
     * follows symbolic links, while NOFOLLOW_LINKS reads the link itself.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun getAttribute(path: Path, attribute: String, options: Array<LinkOption>): Any? {
        return Files.getAttribute(path, attribute, *options)
    }

    /**
     * ClassValue computes the value for a class on its first get and returns the cached value on
     * later calls.
     */
    @JvmStatic
    fun getFromClassValue(cache: ClassValue<*>, key: Class<*>): Any? {
        return cache.get(key)
    }

    /**
     * The returned stream can be iterated only once and holds an open handle until the caller
     * closes it.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun newDirectoryStream(path: Path): DirectoryStream<Path> {
        return Files.newDirectoryStream(path)
    }

    /**
     * The glob is matched against each entry's file name, so "*.kt" keeps only names ending in
     * ".kt".
     */
    @JvmStatic
    @Throws(IOException::class)
    fun newDirectoryStream(path: Path, glob: String): DirectoryStream<Path> {
        return Files.newDirectoryStream(path, glob)
    }

    @JvmStatic
    @Throws(IOException::class)
    fun getFileStore(path: Path): FileStore {
        return Files.getFileStore(path)
    }

    /**
     * Any of the three strings may be null; the exception message is built from whichever are
     * present.
     */
    @JvmStatic
    fun newFileSystemException(file: String?, other: String?, reason: String?): FileSystemException {
        return FileSystemException(file, other, reason)
    }

    @JvmStatic
    fun newNoSuchFileException(file: String?, other: String?, reason: String?): NoSuchFileException {
        return NoSuchFileException(file, other, reason)
    }

    /**
     * A null suffix makes the JDK use ".tmp", and an empty attributes array gives default
     * attributes.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun createTempFile(prefix: String?, suffix: String?, attributes: Array<FileAttribute<*>>): Path {
        return Files.createTempFile(prefix, suffix, *attributes)
    }

    @JvmStatic
    @Throws(IOException::class)
    fun createTempDirectory(prefix: String?, attributes: Array<FileAttribute<*>>): Path {
        return Files.createTempDirectory(prefix, *attributes)
    }

    @JvmStatic
    @Throws(IOException::class)
    fun readSymbolicLink(path: Path): Path {
        return Files.readSymbolicLink(path)
    }

    @JvmStatic
    @Throws(IOException::class)
    fun setAttribute(path: Path, attribute: String, value: Any?, options: Array<LinkOption>): Path {
        return Files.setAttribute(path, attribute, value, *options)
    }

    @JvmStatic
    @Throws(IOException::class)
    fun createTempFile(directory: Path, prefix: String?, suffix: String?, attributes: Array<FileAttribute<*>>): Path {
        return Files.createTempFile(directory, prefix, suffix, *attributes)
    }

    @JvmStatic
    @Throws(IOException::class)
    fun createTempDirectory(directory: Path, prefix: String?, attributes: Array<FileAttribute<*>>): Path {
        return Files.createTempDirectory(directory, prefix, *attributes)
    }

    /**
     * The new link comes first and the existing file second; this creates a hard link, not a
     * symbolic one.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun createLink(link: Path, existing: Path): Path {
        return Files.createLink(link, existing)
    }

    /**
     * Without REPLACE_EXISTING in options, the move fails if the target already exists.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun move(source: Path, target: Path, options: Array<CopyOption>): Path {
        return Files.move(source, target, *options)
    }

    /**
     * A relative target is stored as given and is resolved against the link's parent directory
     * when the link is followed.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun createSymbolicLink(link: Path, target: Path, attributes: Array<FileAttribute<*>>): Path {
        return Files.createSymbolicLink(link, target, *attributes)
    }

    @JvmStatic
    @Throws(IOException::class)
    fun setLastModifiedTime(path: Path, time: FileTime): Path {
        return Files.setLastModifiedTime(path, time)
    }

    @JvmStatic
    @Throws(IOException::class)
    fun setOwner(path: Path, owner: UserPrincipal): Path {
        return Files.setOwner(path, owner)
    }

    @JvmStatic
    @Throws(IOException::class)
    fun setPosixFilePermissions(path: Path, permissions: Set<PosixFilePermission>): Path {
        return Files.setPosixFilePermissions(path, permissions)
    }

    /**
     * Creates any missing parent directories and does not fail if the path already exists as a
     * directory.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun createDirectories(path: Path, attributes: Array<FileAttribute<*>>): Path {
        return Files.createDirectories(path, *attributes)
    }

    @JvmStatic
    @Throws(IOException::class)
    fun getLastModifiedTime(path: Path, options: Array<LinkOption>): FileTime {
        return Files.getLastModifiedTime(path, *options)
    }

    @JvmStatic
    @Throws(IOException::class)
    fun getOwner(path: Path, options: Array<LinkOption>): UserPrincipal {
        return Files.getOwner(path, *options)
    }

    /**
     * The attributes string names a view and a list, such as "posix:permissions,owner", or "*" for
     * every attribute in the view.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun readAttributes(path: Path, attributes: String, options: Array<LinkOption>): Map<String, Any?> {
        return Files.readAttributes(path, attributes, *options)
    }

    /**
     * File systems without POSIX support throw UnsupportedOperationException.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun getPosixFilePermissions(path: Path, options: Array<LinkOption>): Set<PosixFilePermission> {
        return Files.getPosixFilePermissions(path, *options)
    }

    /**
     * The future stays incomplete until some caller completes it.
     */
    @JvmStatic
    fun <T> newCompletableFuture(): CompletableFuture<T> {
        return CompletableFuture()
    }

    @JvmStatic
    fun noOp() {
    }

    /**
     * Throws NoSuchFileException when the path is absent, whereas deleteIfExists below returns
     * false in that case.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun delete(path: Path) {
        Files.delete(path)
    }

    @JvmStatic
    @Throws(IOException::class)
    fun deleteIfExists(path: Path): Boolean {
        return Files.deleteIfExists(path)
    }

    /**
     * Compares whole name elements, not characters, so /a/bc does not start with /a/b.
     */
    @JvmStatic
    fun startsWith(path: Path, other: Path): Boolean {
        return path.startsWith(other)
    }

    /**
     * Resolves a relative path against the current directory without touching the file system or
     * normalizing "..".
     */
    @JvmStatic
    fun toAbsolutePath(path: Path): Path {
        return path.toAbsolutePath()
    }

    /**
     * Fails if the path already exists or if its parent directory is missing.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun createDirectory(path: Path, attributes: Array<FileAttribute<*>>): Path {
        return Files.createDirectory(path, *attributes)
    }

    @JvmStatic
    @Throws(IOException::class)
    fun createFile(path: Path, attributes: Array<FileAttribute<*>>): Path {
        return Files.createFile(path, *attributes)
    }

    /**
     * What counts as hidden depends on the platform: on Unix it is a leading dot in the name, and
     * on Windows it is a file attribute.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun isHidden(path: Path): Boolean {
        return Files.isHidden(path)
    }
}

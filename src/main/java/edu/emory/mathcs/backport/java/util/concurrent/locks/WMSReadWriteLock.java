package edu.emory.mathcs.backport.java.util.concurrent.locks;

import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * The read/write lock of the server's shared maps (applications of a virtual host, media casters of an
 * application instance): a reentrant read/write lock, callers take writeLock().lock() / unlock().
 */
public class WMSReadWriteLock extends ReentrantReadWriteLock
{
	private static final long serialVersionUID = 1L;
}

/*
 * Wraps a native socket opened from a file path and keeps only the integer handle that the native
 * read, write, shutdown and close functions take. The instance methods pass that handle with a
 * region of a ByteBuffer and then move the buffer's limit or position by the byte count returned.
 */
package com.ixvedex.droidvpn;

import java.net.SocketTimeoutException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

class SocketHandler
{
	private static final String TAG = "SocketHandler";

	protected int socket;
	
	protected static native int open(String socketFilePath);
	
	protected static native int read(int socket, ByteBuffer buffer, int position, int limit, FileDescriptorHolder fdHolder) throws SocketTimeoutException;
	protected static native int write(int socket, ByteBuffer buffer, int position, int limit, FileDescriptorHolder fdHolder, String socketName);
	
	protected static native int read(int socket, ByteBuffer buffer, int position, int limit) throws SocketTimeoutException;
	protected static native int write(int socket, ByteBuffer buffer, int position, int limit, String socketName);
	
	protected static native int shutdown(int socket, int how);
	protected static native int close(int socket);
	
	public SocketHandler(String filePath)
	{
		socket = open(filePath);
	}
    
	// 0 = read side, 1 = write side, 2 = both (as in shutdown(2))
	public int shutdownInput()
	{
		return shutdown(socket, 0);
	}
	
	public int shutdownOutput()
	{
		return shutdown(socket, 1);
	}
	
	public int shutdownAll()
	{
		return shutdown(socket, 2);
	}
	
	public int read(ByteBuffer buffer, FileDescriptorHolder fdHolder) throws SocketTimeoutException
	{
		// Reads into the free space after the current limit, then raises the limit by the count,
		// so new data lands behind what is already there. For example, limit 10 with capacity 100
		// allows up to 90 bytes, and 30 bytes read move the limit to 40. The position is
		// untouched, and a result of zero or less leaves the buffer as it was.
		int rs = read(socket, buffer, buffer.limit(), buffer.capacity() - buffer.limit(), fdHolder);
		
		if (rs > 0)
			((Buffer) buffer).limit(buffer.limit() + rs);
		
		return rs;
	}
	
	public int read(ByteBuffer buffer) throws SocketTimeoutException
	{
		int rs = read(socket, buffer, buffer.limit(), buffer.capacity() - buffer.limit());
		
		if (rs > 0)
			((Buffer) buffer).limit(buffer.limit() + rs);
		
		return rs;
	}
	
	public int write(ByteBuffer buffer, FileDescriptorHolder fdHolder, String socketName)
	{
		// Sends the bytes from position to limit and advances the position by the count written;
		// position 0, limit 40 and 25 bytes written leave 15 remaining.
		int rs = write(socket, buffer, buffer.position(), buffer.remaining(), fdHolder, socketName);
		
		if (rs > 0)
			((Buffer) buffer).position(buffer.position() + rs);
		
		return rs;
	}
	
	public int write(ByteBuffer buffer, String socketName)
	{
		// Unlike the overload above, this returns the count without moving the buffer's position.
		return write(socket, buffer, buffer.position(), buffer.remaining(), socketName);
	}
	
	public void close()
	{
		close(socket);
	}
}

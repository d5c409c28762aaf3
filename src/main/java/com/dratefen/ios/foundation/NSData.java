/*
 * A byte buffer kept as an ordered list of Chunk objects, each holding an array and the count of
 * its valid leading bytes. Data enters in three ways: by wrapping a caller's array by reference,
 * by reading a stream into fresh 32768-byte buffers, or by copy-appending through addChunkByCopy.
 * Every reader walks the chunks in order and uses only data[0..length) of each. This applies to
 * length, getBytesLength, the MD5 and hex output, toString, file writing, Base64 encoding and the
 * inner input stream.
 */
package com.dratefen.ios.foundation;

import android.util.Log;

import com.quaredor.orbital.iphone.foundation.Out;
import com.quaredor.orbital.java.strings.HexUtility;
import com.quaredor.orbital.util.Base64Coder;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.LinkedList;

public class NSData implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * The list order is the byte order, and a chunk's array may be longer than its valid length.
	 */
	protected final LinkedList<Chunk> chunks;

	protected NSData() {
		this.chunks = new LinkedList<Chunk>();
	}
	
	public static NSData data() {
		return new NSData();
	}
	
	public static NSData dataWithBytesNoCopy(final byte[] bytes) {		
		// Nothing is copied, so later changes to the caller's array show up in this data; a null
		// array throws when its length is read.
		return new NSData().initWithBytesAndLengthByReference(bytes, bytes.length);
	}
	
	public static NSData dataWithContentsOfFile(String path) {
		NSData data = null;
		try {
			InputStream inputStream = new FileInputStream(path);
			try {
				data = dataWithContentsOfStream(inputStream);
			} finally {
				inputStream.close();
			}
		} catch (IOException e) {
			// data is null when the file cannot be opened
		}			
		// The result is null when the file cannot be opened or read; the stream is closed in
		// either case.
		return data;
	}
	
	public static NSData dataWithContentsOfURL(final NSURL url) {
		if (url == null) { return null; }
		
		NSData data = null;
		Out<NSURLResponse> responseRef = new Out<NSURLResponse>();
		Out<NSError> errorRef = new Out<NSError>();
		final NSURLRequest request = NSURLRequest.requestWithURL(url);
		// The call blocks until the request completes. Any reported error makes the result null,
		// even if some data came back.
		data = NSURLConnection.sendSynchronousRequestReturningResponseAndError(request, responseRef, errorRef);
		// Data is kept unless the connection reported an error.
		if (errorRef.getValue() == null) {
			// do nothing
		} else {
			data = null;
		}
		return data;
	}
	
	public static NSData dataWithContentsOfStream(InputStream inputStream) {
		return new NSData().initWithContentsOfStream(inputStream);
	}
	
	public NSData initWithBytesAndLengthByReference(final byte[] bytes, final int length) {
		// length may be smaller than bytes.length, and only the first length bytes count.
		final Chunk newChunk = new Chunk(bytes, length);
		addChunkByReference(newChunk);
		return this;
	}
	
	private NSData initWithContentsOfStream(InputStream inputStream) {		
		NSData nsData = this;
		try {
			int numBytesRead;
			do {
				// A new buffer is needed for each read because the chunk keeps it by reference.
				// For example, a 70000-byte stream read in full buffers becomes chunks of 32768,
				// 32768 and 4464 bytes.
				byte[] buffer = new byte[32768];
				numBytesRead = inputStream.read(buffer);
				if (numBytesRead != -1) {
					Chunk newChunk = new Chunk(buffer, numBytesRead);					
					addChunkByReference(newChunk);				
				}
			} while (numBytesRead != -1);
		} catch (IOException ioException) {
			Log.e("NSData", "initWithContentsOfStream failed", ioException);
			// A read failure discards the partly read data and returns null.
			nsData = null;
		}			
		return nsData;
	}
	
	public InputStream getInputStream() {
		// Each call returns an independent stream that starts at the first byte.
		return new NSDataInputStream();
	}
	
	public void getBytesLength(final byte[] bytes, final int length) {
		// Copies at most length bytes into the start of bytes. For example, with chunks of 4 and 6
		// bytes and length 7, 4 bytes come from the first chunk and 3 from the second, and then
		// the loop stops. If length exceeds the total, all the data is copied and the rest of
		// bytes is left untouched.
		int offset = 0;
		for (Chunk chunk : chunks) {
			final int lengthRemaining = length - offset;
			int chunkLength = Math.min(lengthRemaining, chunk.length);
			System.arraycopy(chunk.data, 0, bytes, offset, chunkLength);
			offset += chunkLength;
			if (offset >= length) {
				break;
			}
		}
	}
	
	public String MD5Hash() {
		return HexUtility.toHexString(MD5HashBytes());
	}
	
	private byte[] MD5HashBytes() {		
		// The digest covers only the valid bytes of each chunk and stays null if MD5 is
		// unavailable.
		byte[] digest = null;
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("MD5");
			for (Chunk chunk : chunks) {
				md.update(chunk.data, 0, chunk.length);
			}
			digest = md.digest();
		} catch (NoSuchAlgorithmException e) {
			Log.w("NSData", "MD5 is not available", e);
		}
		
		return digest;
	}
	
	protected void addChunkByReference(final Chunk chunk) {
		chunks.add(chunk);
	}
	
	protected void addChunkByCopy(final byte[] bytes, final int length) {
		// The bytes go into the last chunk's spare room only when all of them fit there. For
		// example, with a 32768-byte array holding 30000 bytes, appending 2000 bytes raises its
		// length to 32000, while appending 3000 bytes creates a new exact-size chunk. If that last
		// chunk wraps a caller's array, the bytes are written into that array.
		Chunk chunkToAppendTo = null;
		if (chunks.size() > 0) {
			final Chunk lastChunk = chunks.getLast();
			if (lastChunk.length + length <= lastChunk.data.length) {
				chunkToAppendTo = lastChunk;
			}
		}
		
		if (chunkToAppendTo != null) {
			System.arraycopy(bytes, 0, chunkToAppendTo.data, chunkToAppendTo.length, length);
			chunkToAppendTo.length += length;
		} else {			
			final byte[] copiedBytes = new byte[length];
			System.arraycopy(bytes, 0, copiedBytes, 0, length);
			final Chunk newChunk = new Chunk(copiedBytes, copiedBytes.length);
			chunks.add(newChunk);
		}
	}
	
	public int length() {
		// Recomputed on every call by summing the chunk lengths.
		int length = 0;
		for (Chunk chunk : chunks) {
			length += chunk.length;
		}
		return length;
	}
	
	public String description() {
		StringBuilder sb = new StringBuilder();
		// Valid bytes are hex-encoded chunk by chunk and joined with no separator.
		for (Chunk chunkCopy : chunks) {
			sb.append(HexUtility.toHexString(chunkCopy.data, 0, chunkCopy.length));
		}
		return sb.toString();
	}
	
	@Override 
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (Chunk chunkCopy : chunks) {
			// Each chunk is decoded on its own with the platform default charset.
			sb.append(new String(chunkCopy.data, 0, chunkCopy.length));
		}

		return sb.toString();
	}

	public boolean writeToFileAtomically(String path, boolean useAuxillaryFile) {
		boolean success = false;

		try {
			// FileOutputStream replaces any existing contents of the file. The stream is closed in
			// the finally block, and any IOException makes the method return false.
			OutputStream out = new FileOutputStream(path);
			try {
				for (Chunk chunkCopy : chunks) {
					out.write(chunkCopy.data, 0, chunkCopy.length);
				}
			} finally {
				out.close();
			}

			success = true;
		} catch (IOException e) {
			Log.d("NSData", "Error writing to file: " + path, e);
		}

		return success;
	}

	public String base64Encoding() {
		// The chunks are first flattened into one array of exactly length() bytes, because the
		// encoder takes a single array.
		final byte[] copy = new byte[length()];
		getBytesLength(copy, copy.length);
		return new String(Base64Coder.encode(copy));
	}
	
	
	/**
	 * A one-byte-at-a-time reader over the chunks; current is null before the first read and after
	 * a chunk is used up, and position indexes into current.
	 */
	private class NSDataInputStream extends InputStream {
		private final Iterator<Chunk> iterator;
		private Chunk current;
		private int position;
		
		public NSDataInputStream() {
			super();
			iterator = NSData.this.chunks.iterator();
			position = 0;
		}

		@Override
		public int read() throws IOException {
			// A chunk is dropped once position reaches its valid length, so the next chunk is
			// fetched and position restarts at 0.
			if (current != null && position >= current.length) {
				current = null;
			}
			
			if (current == null) {
				if (iterator.hasNext()) {
					current = iterator.next();
					position = 0;
				} else {
					return -1;
				}
			}
			
			// Masking yields 0..255, so a stored byte of -1 is not confused with the -1
			// end-of-stream value.
			return current.data[position++] & 0xff;
		}
	}

	/**
	 * addChunkByCopy mutates both fields in place when it appends into the last chunk.
	 */
	protected static class Chunk implements Serializable {
		private static final long serialVersionUID = 1L;
		byte[] data;
		int length;
		public Chunk(byte[] data, int length) {
			super();
			this.data = data;
			this.length = length;
		}
	}


	private static final int CHUNK_SIZE = 32768;
}

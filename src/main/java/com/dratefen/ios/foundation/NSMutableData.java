package com.dratefen.ios.foundation;

public class NSMutableData extends NSData {
	private static final long serialVersionUID = 1L;

	public NSMutableData() {
		super();
	}

	public static NSMutableData init() {
		return new NSMutableData();
	}

	/**
	 * The array is kept, not copied.
	 */
	public void appendDataByReference(byte[] bytes) {
		addChunkByReference(new Chunk(bytes, bytes.length));
	}

	/**
	 * Shares the other data's arrays through new chunks, so later changes to either object's
	 * length leave the other alone.
	 */
	public void appendDataByReference(NSData data) {
		for (Chunk chunk : new java.util.ArrayList<Chunk>(data.chunks))
			addChunkByReference(new Chunk(chunk.data, chunk.length));
	}

	/**
	 * Cuts the data to length bytes, or pads it with zeros up to that length.
	 */
	public void setLength(int length) {
		int kept = 0;
		java.util.Iterator<Chunk> iterator = chunks.iterator();
		while (iterator.hasNext()) {
			Chunk chunk = iterator.next();
			if (kept >= length) {
				iterator.remove();
			} else {
				chunk.length = Math.min(chunk.length, length - kept);
				kept += chunk.length;
			}
		}
		if (kept < length)
			appendDataByReference(new byte[length - kept]);
	}
}

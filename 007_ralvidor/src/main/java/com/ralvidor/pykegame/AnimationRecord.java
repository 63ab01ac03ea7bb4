package com.ralvidor.pykegame;

import com.ralvidor.DataReader;

// SIF animation descriptor
public class AnimationRecord extends StreamRecord {
	// Animation data
	public byte[] header;
	
	// Animation frame count
	public int frameCount;
	
	// Animation frame index
	public int startIndex;
	
	public int endIndex;
	
	// Animation Id
	public byte kind;
	
	public boolean repeat;
	
	public boolean reverse;

	// Sequence rate
	public int durationMs;
	
	// Create a new animation descriptor
	public AnimationRecord() {
		header = new byte[4];
	}
	
	// Extract record data from the specified datastream
	public void readFrom(DataReader stream) {
		// The first 4 bytes are read one by one; after them come three ints, three single bytes
		// and a short, in that fixed order.
		for (int i = 0; i < 4; i++)
			header[i] = (byte)stream.read();

		frameCount = stream.readInt();
		startIndex = stream.readInt();
		endIndex = stream.readInt();
		kind = (byte)stream.read();
		// Any nonzero byte counts as true.
		repeat = stream.read() != 0;
		reverse = stream.read() != 0;
		durationMs = stream.readShort();
	}
}

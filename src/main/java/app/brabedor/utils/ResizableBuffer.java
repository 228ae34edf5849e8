/*
 * Parses length-prefixed frames from the byte array `data`, where each frame has a 4-byte header
 * (a 3-byte little-endian payload length, then a flag byte) followed by the payload. `readPos`
 * moves from one frame to the next. Calling `peekFrame` and then `skipFrame` does the same as one
 * `readFrame`.
 */
package app.brabedor.utils;

public class ResizableBuffer {
	public byte[] data;
	private int size;
	private int readPos;

	public void reset() {
		this.size = 0;
		this.readPos = 0;
	}

	public boolean readFrame(Frame res) {
		if (this.readPos + 4 > this.size) return false;
		res.offset = this.readPos + 4;
		// Example: header bytes 0x05 0x01 0x00 give a length of 5 + 1*256 = 261, and offset points
		// just past the header.
		res.length = (this.data[this.readPos    ] & 255) | ((this.data[this.readPos + 1] & 255) << 8) | ((this.data[this.readPos + 2] & 255) << 16);
		res.flag   = this.data[this.readPos + 3];
		// An incomplete frame returns false and leaves readPos unchanged.
		if (this.readPos + 4 + res.length > this.size || this.readPos < 0) return false;
		this.readPos += res.length + 4;
		return true;
	}

	public boolean peekFrame(Frame frame) {
		if (this.readPos + 4 > this.size) return false;
		frame.offset = this.readPos + 4;
		frame.length = (this.data[this.readPos    ] & 255) | ((this.data[this.readPos + 1] & 255) << 8) | ((this.data[this.readPos + 2] & 255) << 16);
		frame.flag   =              this.data[this.readPos + 3];
		return this.readPos + 4 + frame.length <= this.size && this.readPos >= 0;
	}

	public boolean hasFrame() {
		return this.readPos + 4 <= this.size;
	}

	public void skipFrame(Frame frame) {
		this.readPos += frame.length + 4;
	}

	public static class Frame {
		public int offset;
		public int length;
		public int flag;
	}
}

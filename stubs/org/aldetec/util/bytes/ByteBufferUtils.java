// Stand-in for the engine's ByteBufferUtils: refills a read buffer from a channel.
package org.aldetec.util.bytes;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;

public class ByteBufferUtils {

	/** Keeps the unread bytes of a flipped buffer (a fresh buffer counts as empty) and reads until full or end of input; returns the bytes read. */
	public static int reload(ByteBuffer buffer, ReadableByteChannel channel) throws IOException {
		if (buffer.position() == 0 && buffer.limit() == buffer.capacity()) buffer.clear(); else buffer.compact();
		int total = 0;
		for (int n = 0; buffer.hasRemaining() && (n = channel.read(buffer)) >= 0; ) total += n;
		return total;
	}
}

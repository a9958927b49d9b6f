/*
 * Splits the server-to-server byte stream into frames of a 4-byte length followed by that many
 * bytes, passing each frame on as a byte array.
 */
package com.privelix.protocol.s2s;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

/**
 * 服务器间解码：4字节长度 + 数据，数据未收全时等待
 */
public class S2SDecoder extends CumulativeProtocolDecoder {

	protected boolean doDecode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) throws Exception {
		// Returns false until the prefix and the full body are buffered, so the cumulative decoder
		// keeps the bytes and waits; a prefix over 1 MiB makes prefixedDataAvailable throw.
		if (!in.prefixedDataAvailable(4, 1024 * 1024)) {
			return false;
		}
		byte[] body = new byte[in.getInt()];
		in.get(body);
		out.write(body);
		// Returning true makes the base class call again, so several frames in one read are all
		// decoded.
		return true;
	}
}

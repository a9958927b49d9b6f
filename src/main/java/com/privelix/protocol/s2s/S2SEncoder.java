/*
 * Writes each outgoing byte array as a 4-byte big-endian length followed by the bytes, the frame
 * shape S2SDecoder reads back.
 */
package com.privelix.protocol.s2s;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

/**
 * 服务器间编码：4字节长度 + 数据
 */
public class S2SEncoder extends ProtocolEncoderAdapter {

	public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception {
		byte[] body = (byte[]) message;
		IoBuffer buffer = IoBuffer.allocate(body.length + 4);
		buffer.putInt(body.length);
		buffer.put(body);
		// flip sets the limit to the written size and the position to 0, so the buffer is read
		// from its start.
		buffer.flip();
		out.write(buffer);
	}
}

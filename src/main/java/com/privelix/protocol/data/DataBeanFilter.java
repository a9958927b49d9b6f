/*
 * Converts between byte arrays and beans. On read it takes a 4-byte protocol id, looks up the bean
 * class and builds the bean from the UTF-8 JSON that follows. On write it does the reverse. Each
 * incoming message must be one whole frame as a byte array, such as S2SDecoder produces.
 */
package com.privelix.protocol.data;

import com.privelix.net.ProtocolFactory;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import net.sf.json.JSONObject;

import org.apache.log4j.Logger;
import org.apache.mina.core.filterchain.IoFilterAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.core.write.WriteRequest;
import org.apache.mina.core.write.WriteRequestWrapper;

/**
 * 数据与数据类的转换：4字节协议号 + 数据类的JSON
 */
public class DataBeanFilter extends IoFilterAdapter {

	private static Logger log = Logger.getLogger(DataBeanFilter.class);

	@Override
	public void messageReceived(NextFilter nextFilter, IoSession session, Object message) throws Exception {
		ByteBuffer body = ByteBuffer.wrap((byte[]) message);
		// getInt advances the position by 4, so remaining() is exactly the JSON length.
		int id = body.getInt();
		Class<?> beanClass = ProtocolFactory.getBeanClass(id);
		if (beanClass == null) {
			log.warn("未知协议号:" + id);
			// Unknown ids are logged and dropped, and nothing goes further down the chain.
			return;
		}
		// Offset 4 skips the id; this holds because the wrapped array starts at index 0.
		String json = new String(body.array(), 4, body.remaining(), StandardCharsets.UTF_8);
		nextFilter.messageReceived(session, JSONObject.toBean(JSONObject.fromObject(json), beanClass));
	}

	@Override
	public void filterWrite(NextFilter nextFilter, IoSession session, WriteRequest writeRequest) throws Exception {
		Object bean = writeRequest.getMessage();
		Integer id = ProtocolFactory.getProtocolId(bean.getClass());
		if (id == null) {
			throw new IllegalArgumentException("没有协议号:" + bean.getClass().getName());
		}
		byte[] json = JSONObject.fromObject(bean).toString().getBytes(StandardCharsets.UTF_8);
		// Big-endian id, then the JSON. Example: id 7 with JSON {} gives 6 bytes: 00 00 00 07
		// followed by the two JSON bytes.
		final byte[] body = ByteBuffer.allocate(json.length + 4).putInt(id).put(json).array();
		// The wrapper keeps the original request's future and destination but swaps the message
		// for the encoded bytes.
		nextFilter.filterWrite(session, new WriteRequestWrapper(writeRequest) {
			public Object getMessage() {
				return body;
			}
		});
	}
}

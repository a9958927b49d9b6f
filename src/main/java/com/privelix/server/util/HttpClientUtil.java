/*
 * Posts form parameters to a URL with Commons HttpClient and returns the response body as a
 * string.
 */
package com.privelix.server.util;

import java.util.List;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.log4j.Logger;

/**
 * HTTP转发
 */
public class HttpClientUtil {

	private static Logger log = Logger.getLogger(HttpClientUtil.class);

	/** POST参数到url，返回应答内容，失败时为null */
	public static String PostData(String url, List<NameValuePair> data) {
		PostMethod post = new PostMethod(url);
		try {
			post.getParams().setContentCharset("utf-8");
			post.setRequestBody(data.toArray(new NameValuePair[data.size()]));
			HttpClient client = new HttpClient();
			// Connect and read timeouts are 5000 ms each, so a stalled peer makes the call fail
			// after about five seconds and return null.
			client.getHttpConnectionManager().getParams().setConnectionTimeout(5000);
			client.getHttpConnectionManager().getParams().setSoTimeout(5000);
			client.executeMethod(post);
			// Any status code returns its body; only an exception gives null.
			return post.getResponseBodyAsString();
		} catch (Exception e) {
			log.error("转发失败:" + url, e);
			return null;
		} finally {
			// Runs on success and on failure, so the connection always goes back to the manager.
			post.releaseConnection();
		}
	}
}

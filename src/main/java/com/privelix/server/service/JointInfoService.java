/*
 * Loads jointinfo.properties from the context class loader once, at construction, and answers key
 * lookups from it.
 */
package com.privelix.server.service;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * 合服信息(jointinfo.properties)：S_原服务器ID=现在所在的服务器ID
 */
public class JointInfoService
{
	private Properties jointInfo = new Properties();

	public JointInfoService() throws IOException
	{
		InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream("jointinfo.properties");
		// A missing file is not an error: the properties stay empty and every lookup returns null.
		if (in != null)
		{
			try
			{
				jointInfo.load(in);
			}
			finally
			{
				// Closed in finally, so the stream is released even if load throws.
				in.close();
			}
		}
	}

	/** 合服后所在的服务器ID，未合服时为null */
	public String getJointInfo(String key)
	{
		return jointInfo.getProperty(key);
	}
}

/*
 * Worker thread that sends mails queued by addMail. Callers only enqueue, while run takes one
 * entry at a time and sends it with settings read fresh from configuration for every mail. The
 * thread must be started for queued mails to go out.
 */
package com.privelix.server.service.impl;

import com.privelix.server.service.ServiceManager;

import java.util.Date;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.log4j.Logger;

/**
 * 找回密码邮件发送线程
 */
public class SendMailThread extends Thread {

	private static Logger log = Logger.getLogger(SendMailThread.class);
	/**
	 * Unbounded queue; each entry is {email, username, password} in that order.
	 */
	private BlockingQueue<String[]> mailQueue = new LinkedBlockingQueue<String[]>();

	public SendMailThread() {
		setName("SendMailThread");
	}

	/** 加入待发邮件 */
	public void addMail(String email, String username, String password) {
		mailQueue.add(new String[] { email, username, password });
	}

	public void run() {
		while (true) {
			try {
				send(mailQueue.take());
			} catch (Exception e) {
				log.error("send mail failed", e);
			}
		}
	}

	private void send(String[] mail) throws Exception {
		PropertiesConfiguration config = ServiceManager.getManager().getConfiguration();
		Properties props = new Properties();
		props.put("mail.smtp.host", config.getString("mail.smtp.host"));
		props.put("mail.smtp.port", config.getString("mail.smtp.port"));
		String user = config.getString("mail.user", "");
		// SMTP authentication is enabled only when mail.user is set and non-empty.
		props.put("mail.smtp.auth", String.valueOf(user.length() > 0));
		Session session = Session.getInstance(props);
		MimeMessage message = new MimeMessage(session);
		message.setFrom(new InternetAddress(config.getString("mail.from")));
		message.setRecipient(Message.RecipientType.TO, new InternetAddress(mail[0]));
		message.setSubject("找回密码", "utf-8");
		message.setText("您的账号：" + mail[1] + "\n密码：" + mail[2], "utf-8");
		message.setSentDate(new Date());
		if (user.length() > 0) {
			// Authenticates with mail.user and mail.password; without a user, the plain send uses
			// the unauthenticated session.
			Transport.send(message, user, config.getString("mail.password"));
		} else {
			Transport.send(message);
		}
		log.info("找回密码邮件已发送:" + mail[0]);
	}
}

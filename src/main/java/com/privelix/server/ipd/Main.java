/*
 * Starts the dispatch server. It first sets up the services and the protocol factory. It then
 * opens a MINA socket acceptor that uses the S2S encoder and decoder, and a Jetty HTTP server that
 * maps each servlet below to its path. Both listeners bind to the configured localip, so the
 * ServiceManager configuration has to be read before either one opens. DispatchSessionHandler
 * builds a session for each accepted socket and numbers it from a shared atomic counter. Any
 * exception inside the try block of launch is logged and then ends the process with exit code 1.
 */
package com.privelix.server.ipd;

import com.privelix.empire.protocol.Protocol;
import com.privelix.net.ProtocolFactory;
import com.privelix.protocol.data.DataBeanFilter;
import com.privelix.protocol.s2s.S2SDecoder;
import com.privelix.protocol.s2s.S2SEncoder;
import com.privelix.server.service.ServiceManager;
import com.privelix.server.servlet.AuditVersionServlet;
import com.privelix.server.servlet.BatchTransferAccountServlet;
import com.privelix.server.servlet.BulletinServlet;
import com.privelix.server.servlet.ChannelInfoServlet;
import com.privelix.server.servlet.CheckServlet;
import com.privelix.server.servlet.CreateServlet;
import com.privelix.server.servlet.FindPasswordServlet;
import com.privelix.server.servlet.GetAccountIdServlet;
import com.privelix.server.servlet.GetEmailServlet;
import com.privelix.server.servlet.GetServerListServlet;
import com.privelix.server.servlet.GetServersServlet;
import com.privelix.server.servlet.GetWhiteChannelServlet;
import com.privelix.server.servlet.IpdServlet;
import com.privelix.server.servlet.LoadServlet;
import com.privelix.server.servlet.ModifyPasswordServlet;
import com.privelix.server.servlet.QueuingServlet;
import com.privelix.server.servlet.RegisterServlet;
import com.privelix.server.servlet.ServerInfoServlet;
import com.privelix.server.servlet.TestServlet;
import com.privelix.server.servlet.TestUserServlet;
import com.privelix.server.servlet.TransferAccountServlet;
import com.privelix.server.servlet.WhiteChannelServlet;
import com.privelix.server.servlet.WhitelistServlet;
import com.privelix.session.Session;
import com.privelix.session.SessionHandler;
import com.privelix.session.SessionRegistry;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.log4j.Logger;
import org.apache.mina.core.filterchain.DefaultIoFilterChainBuilder;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.nio.SelectChannelConnector;
import org.mortbay.jetty.servlet.Context;
import org.mortbay.jetty.servlet.ServletHolder;

public class Main {

	private PropertiesConfiguration configuration;
	private final static Logger log = Logger.getLogger(Main.class);
	/**
	 * Counter for session ids; incrementAndGet makes the first id 1 and keeps ids distinct when
	 * sessions are created on several threads.
	 */
	private AtomicInteger ids = new AtomicInteger(0);
	/**
	 * Jetty connector built in openServerListServlet, bound to the host in localip and the port in
	 * the http key.
	 */
	private SelectChannelConnector connector;

	public static void main(String[] args) {
		new Main().launch();
	}

	/**
	 * The steps run in order: services and the protocol factory first, then the configuration that
	 * the listeners read, then the socket listener before the HTTP server, and ServiceManager.init
	 * only after both are open.
	 */
	private void launch(){
		ServiceManager.getManager().initService();
		// This call sits outside the try block, so an exception here is not handled by the logging
		// and exit below.
		ProtocolFactory.init(Protocol.class, "com.privelix.empire.protocol.data", "com.privelix.server.handler");
		try {
			configuration = ServiceManager.getManager().getConfiguration();
			ServiceManager.getManager().getServerListService().initService();
			openServerListener();
			openServerListServlet();
			ServiceManager.getManager().init();
			// newServerProtect is optional; without the key the setter is never called.
			if(configuration.containsKey("newServerProtect")){
				ServiceManager.getManager().setNewServerProtect(configuration.getInt("newServerProtect"));
			}
			System.out.println("服务分区公告器启动!");
		} catch (Exception e) {
			log.error("server dispatcher launch failed!", e);
			e.printStackTrace();
			// Exit code 1 stops the JVM even though listener threads started earlier may still be
			// running.
			System.exit(1);
		}
	}

	private void openServerListServlet() throws Exception{
		Server server = new Server();
		connector = new SelectChannelConnector();
		connector.setPort(configuration.getInt("http"));
		connector.setHost(configuration.getString("localip"));
		server.addConnector(connector);

		// SESSIONS turns on HTTP session support for every servlet in the root context.
		Context root = new Context(server, "/", Context.SESSIONS);

		root.addServlet(new ServletHolder(new IpdServlet()), "/ipd/*");
		root.addServlet(new ServletHolder(new LoadServlet()), "/load/*");
		root.addServlet(new ServletHolder(new GetServersServlet()), "/getServers/*");
		root.addServlet(new ServletHolder(new GetServersServlet()), "/list/*");
		root.addServlet(new ServletHolder(new GetServerListServlet()), "/serverList/*");
		root.addServlet(new ServletHolder(new CreateServlet()), "/create/*");
		root.addServlet(new ServletHolder(new CheckServlet()), "/check/*");
		root.addServlet(new ServletHolder(new ModifyPasswordServlet()), "/modifyPassword/*");
		root.addServlet(new ServletHolder(new FindPasswordServlet()), "/findPassword/*");
		root.addServlet(new ServletHolder(new RegisterServlet()), "/register/*");
		root.addServlet(new ServletHolder(new BulletinServlet()), "/bulletin/*");
		root.addServlet(new ServletHolder(new ServerInfoServlet()), "/serverInfo/*");
		root.addServlet(new ServletHolder(new ChannelInfoServlet()), "/channelInfo/*");
		root.addServlet(new ServletHolder(new TestUserServlet()), "/testUser/*");
		root.addServlet(new ServletHolder(new AuditVersionServlet()), "/auditVersion/*");
		root.addServlet(new ServletHolder(new WhitelistServlet()), "/whitelist/*");
		root.addServlet(new ServletHolder(new QueuingServlet()), "/queuing/*");
		root.addServlet(new ServletHolder(new TestServlet()), "/test/*");
		root.addServlet(new ServletHolder(new GetAccountIdServlet()), "/getAccountId/*");
		root.addServlet(new ServletHolder(new TransferAccountServlet()), "/transferAccount/*");
		root.addServlet(new ServletHolder(new GetEmailServlet()), "/getEmail/*");
		root.addServlet(new ServletHolder(new BatchTransferAccountServlet()), "/batchTransferAccount/*");
		root.addServlet(new ServletHolder(new WhiteChannelServlet()), "/whiteChannel/*");
		root.addServlet(new ServletHolder(new GetWhiteChannelServlet()), "/getWhiteChannel/*");
		// start returns once Jetty is running, and Jetty's own threads keep serving requests after
		// launch finishes.
		server.start();
		log.info("服务分区公告器servlet启动");
	}

	private void openServerListener() throws Exception {
		SessionRegistry registry = new SessionRegistry();
		SessionHandler dispatchSessionHandler = new DispatchSessionHandler(
				registry);
		bindDispatch(dispatchSessionHandler);

		log.info("服务分区公告器启动!");
	}

	private void bindDispatch(SessionHandler dispatchSessionHandler)
			throws Exception {
		// Uses one more I/O processor than the number of available processors.
		NioSocketAcceptor acceptor = new NioSocketAcceptor(Runtime
				.getRuntime().availableProcessors() + 1);
		acceptor.setReuseAddress(true);
		acceptor.getSessionConfig().setReuseAddress(true);

		DefaultIoFilterChainBuilder filterChainBuilder = acceptor
				.getFilterChain();
		// addFirst prepends, so after these three calls incoming messages pass threadPool, then
		// uwap2codec, then uwap2databean; decoding runs on executor threads and DataBeanFilter
		// receives decoded objects.
		filterChainBuilder.addFirst("uwap2databean", new DataBeanFilter());
		filterChainBuilder.addFirst("uwap2codec",
				new ProtocolCodecFilter(new S2SEncoder(), new S2SDecoder()));
		// At least 1 and at most 4 worker threads.
		filterChainBuilder.addFirst("threadPool", new ExecutorFilter(1, 4));
		acceptor.setHandler(dispatchSessionHandler);
		acceptor.setDefaultLocalAddress(new InetSocketAddress(configuration
				.getString("localip"), configuration.getInt("port")));
		// If the address cannot be bound, the exception reaches launch and the process exits.
		acceptor.bind();
	}

	 /**
	  * A non-static inner class, so createSession can reach the enclosing Main's ids counter.
	  */
	 class DispatchSessionHandler extends SessionHandler {

		public DispatchSessionHandler(SessionRegistry registry) {
			super(registry);
		}

		/**
		 * Wraps the accepted IoSession and gives it the next id; for example, the third session
		 * created gets id 3.
		 */
		public Session createSession(IoSession session) {
			DispatchSession ret = new DispatchSession(session);
			ret.setId(ids.incrementAndGet());
			return ret;
		}
	}
}

/*
 * 游戏服务器线路的替身(stand-in)，不是游戏服务器：只扮演一条线路与ipd通信。
 */
package gameserver;

import com.privelix.empire.protocol.Protocol;
import com.privelix.empire.protocol.data.server.EnterServer;
import com.privelix.empire.protocol.data.server.OnlineInfo;
import com.privelix.empire.protocol.data.server.ServerRegister;
import com.privelix.empire.protocol.data.server.SetTokenInfo;
import com.privelix.net.ProtocolFactory;
import com.privelix.protocol.data.DataBeanFilter;
import com.privelix.protocol.s2s.S2SDecoder;
import com.privelix.protocol.s2s.S2SEncoder;

import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.sf.json.JSONObject;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

/**
 * 用项目自己的编解码、过滤器和协议数据连到ipd的TCP端口(config.properties的localip、port)，
 * 以给定的serverId和地址注册，上报给定的在线人数，打印收到的每条SetTokenInfo并回报该账号已进入。
 * 用法: GameServerLine serverId host,port [currOnline maxOnline]
 */
public class GameServerLine extends IoHandlerAdapter {

	private int serverId;
	private String address;
	private int currOnline;
	private int maxOnline;
	private NioSocketConnector connector;
	private IoSession session;
	/** 收到的token */
	public final List<SetTokenInfo> tokens = new CopyOnWriteArrayList<SetTokenInfo>();

	public GameServerLine(int serverId, String address, int currOnline, int maxOnline) {
		this.serverId = serverId;
		this.address = address;
		this.currOnline = currOnline;
		this.maxOnline = maxOnline;
	}

	/** 连接ipd，注册并上报在线人数 */
	public void connect(String host, int port) {
		ProtocolFactory.init(Protocol.class, "com.privelix.empire.protocol.data", "gameserver");
		connector = new NioSocketConnector();
		connector.getFilterChain().addLast("uwap2codec", new ProtocolCodecFilter(new S2SEncoder(), new S2SDecoder()));
		connector.getFilterChain().addLast("uwap2databean", new DataBeanFilter());
		connector.setHandler(this);
		ConnectFuture future = connector.connect(new InetSocketAddress(host, port));
		session = future.awaitUninterruptibly().getSession();

		ServerRegister register = new ServerRegister();
		register.setAddress(address);
		register.setServerId(serverId);
		register.setDate(Integer.parseInt(new SimpleDateFormat("yyyyMMdd").format(new Date())));
		session.write(register);

		OnlineInfo online = new OnlineInfo();
		online.setCurrOnline(currOnline);
		online.setMaxOnline(maxOnline);
		online.setDayMaxOnline(currOnline);
		session.write(online);
		System.out.println("line registered: serverId=" + serverId + " address=" + address);
	}

	@Override
	public void messageReceived(IoSession s, Object message) {
		if (message instanceof SetTokenInfo) {
			SetTokenInfo info = (SetTokenInfo) message;
			System.out.println("SetTokenInfo " + JSONObject.fromObject(info));
			tokens.add(info);
			// 玩家凭token进入
			EnterServer enter = new EnterServer();
			enter.setAccountId(info.getAccountId());
			enter.setServerId(info.getServerId());
			enter.setToken(info.getToken());
			s.write(enter);
		}
	}

	@Override
	public void sessionClosed(IoSession s) {
		System.out.println("line closed");
	}

	public void close() {
		session.closeNow().awaitUninterruptibly();
		connector.dispose();
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.out.println("usage: GameServerLine serverId host,port [currOnline maxOnline]");
			return;
		}
		PropertiesConfiguration config = new PropertiesConfiguration("config.properties");
		GameServerLine line = new GameServerLine(Integer.parseInt(args[0]), args[1],
				args.length > 2 ? Integer.parseInt(args[2]) : 0, args.length > 3 ? Integer.parseInt(args[3]) : 1000);
		line.connect(config.getString("localip"), config.getInt("port"));
	}
}

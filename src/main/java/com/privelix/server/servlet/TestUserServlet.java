/*
 * Manages the test-user set held by ConfigService: list.action returns it as a JSON array, while
 * add.action and remove.action change it using the value parameter. Only requests accepted by
 * existHttpwhitelist act; others get fail and their address logged. Any accepted request with a
 * value that is not itself a forwarded copy is replayed to every ipd.host peer with forward=true,
 * so peers apply it without passing it on.
 */
package com.privelix.server.servlet;

import com.privelix.server.service.ServiceManager;
import com.privelix.server.util.HttpClientUtil;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONArray;

import org.apache.commons.httpclient.NameValuePair;

/**
 * 测试用户请求处理Servlet
 * 
 */
public class TestUserServlet extends HttpServlet {
	private static final String CONTENT_TYPE = "text/html;charset=utf-8";
	private static final long serialVersionUID = 1911747458628093909L;


	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		doPost(req, resp);
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException {
		response.setContentType(CONTENT_TYPE);
		response.setCharacterEncoding("utf-8");
		// Status is fixed at 200 up front, so failures are told apart only by the body.
		response.setStatus(HttpServletResponse.SC_OK);

		try {
			request.setCharacterEncoding("UTF-8");
			String uri=request.getRequestURI();
			ServletOutputStream out = response.getOutputStream();
			OutputStreamWriter os = new OutputStreamWriter(out, "utf-8");

			String content = "fail";
			String value = request.getParameter("value");
			String forward=request.getParameter("forward");
			

			if (ServiceManager.getManager().getConfigService().existHttpwhitelist(request)) {
				// list.action is tested first and ignores value, so a list call never changes the
				// set.
				if(uri.indexOf("list.action")!=-1){
					Set<String> testuser=ServiceManager.getManager().getConfigService().getTestUserSet();
					JSONArray jsonArray = JSONArray.fromObject(testuser);
					content=jsonArray.toString();
				}else if(value!=null){
					if(uri.indexOf("add.action")!=-1){
						ServiceManager.getManager().getConfigService().addTestUser(value);
						content="success";
					}else if(uri.indexOf("remove.action")!=-1){
						ServiceManager.getManager().getConfigService().removeTestUser(value);
						content="success";
					}
				}
				
				// This tests only value and forward, so a list call or an unmatched URI that
				// carries a value is forwarded too.
				if(!"true".equals(forward)&&value!=null){ //非转发来的请求才继续转发
					List<Object> urls = ServiceManager.getManager().getConfiguration().getList("ipd.host");
					for (Object o : urls ) {
						String url = o.toString();
						if (url != null) {
							// Host entry used as a prefix for this request's own URI, keeping the
							// action name the same on the peer.
							url=url+request.getRequestURI();
							//params
							List<NameValuePair> data = new ArrayList<NameValuePair>();
							if (value != null) {
								NameValuePair valuePair = new NameValuePair();
								valuePair.setName("value");
								valuePair.setValue(value);
								data.add(valuePair);
							}
							
							NameValuePair forwardPair = new NameValuePair();
							forwardPair.setName("forward");
							forwardPair.setValue("true");
							data.add(forwardPair);
							
							// Peers are called one by one before the reply below is written.
							HttpClientUtil.PostData(url, data);
						}
					}
				}
				
				
				
			}else{
				System.out.println("ip:"+ServiceManager.getManager().getConfigService().getIpAddr(request));
			}

			os.write(content);
			os.flush();
			os.close();

		} catch (Exception ex) {
			// Exceptions are only printed; a failure before the write leaves a 200 response with
			// an empty body.
			ex.printStackTrace();
		}
	}

	
}

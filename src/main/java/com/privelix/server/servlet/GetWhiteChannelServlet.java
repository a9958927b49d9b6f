/*
 * Returns the members of the Redis set WHITE:CHANNEL as one JSON object whose channel field joins
 * them with commas. For example, members a and b give {"channel":"a,b"}, in the set's iteration
 * order. Any exception is printed and the status is set to 500.
 */
package com.privelix.server.servlet;

import com.privelix.redis.service.impl.RedisService;
import com.privelix.server.service.ServiceManager;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

/**
 * 获取白名单渠道
 *
 */
public class GetWhiteChannelServlet extends HttpServlet {

    private static final String CONTENT_TYPE = "text/html;charset=utf-8";
    private static final long serialVersionUID = 1911747458628093909L;

    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        // GET requests get the same handling as POST.
        doPost(req, resp);

    }


    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException {

        try {
        	request.setCharacterEncoding("UTF-8");

            JSONObject result = new JSONObject();
            
            RedisService redisService = ServiceManager.getManager().getRedisService();
            
            
            // If this returns null, the loop below throws and the catch answers 500; an empty set
            // yields an empty channel string.
            Set<String> smembers = redisService.smembers("WHITE:CHANNEL");
            String s = "";
            for (String string : smembers) {
            	// A comma is added only before the second and later members, so there is no
            	// trailing separator.
            	if (s.length()>0){
            		s+=",";
            	}
            	s+=string;
			}
            result.put("channel", s);
            



            response.setContentType(CONTENT_TYPE);
            response.setCharacterEncoding("utf-8");
            response.setStatus(HttpServletResponse.SC_OK);
            ServletOutputStream out = response.getOutputStream();

            OutputStreamWriter os = new OutputStreamWriter(out, "utf-8");
            os.write(result.toString());
            os.flush();
            os.close();
        } catch (Exception ex) {
        	ex.printStackTrace();
        	// Setting 500 has effect only if the response is not yet committed; a failure after
        	// the body is flushed keeps the earlier 200.
        	response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }
}

/*
 * Moves accounts in bulk. The comma-separated lists oldId and newId are paired by position, and
 * each pair goes to the account service's TransferAccount. The reply is a JSON object holding a
 * result code and a comma-joined list of the old ids that failed. It is built and written in the
 * finally block, so error paths produce it as well.
 */
package com.privelix.server.servlet;

import com.privelix.server.service.IAccountService;
import com.privelix.server.service.ServiceManager;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

public class BatchTransferAccountServlet extends HttpServlet {

	private static final long serialVersionUID = -4306315004822352707L;
	private static final String CONTENT_TYPE = "text/html;charset=utf-8";

	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		doPost(req, resp);
	}

	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException {
		JSONObject json = new JSONObject();
		// Codes set below: 200 means every pair was transferred, 300 means the list lengths
		// differ, 400 means a transfer returned false, 403 means the caller is not whitelisted,
		// and 600 means an unexpected error, such as a missing oldId or newId (the split on null
		// throws).
		String result = "200";
		StringBuilder sb = new StringBuilder();
		ServletOutputStream out = null;
		OutputStreamWriter os = null;
		try {
			response.setContentType(CONTENT_TYPE);
			response.setCharacterEncoding("utf-8");
			request.setCharacterEncoding("UTF-8");
			out = response.getOutputStream();
			os = new OutputStreamWriter(out, "utf-8");
			String oldId = request.getParameter("oldId");
			String newId = request.getParameter("newId");
			String[] oldIdSplit = oldId.split(",");
			String[] newIdSplit = newId.split(",");
			System.out.println("BatchTransferAccountServlet , oldId : " + oldId + ",newId : " + newId);
			List<String> errorIdList = new ArrayList<String>();
			// Lengths are checked before the whitelist, so even a rejected caller gets 300 on a
			// mismatch; for example, "1,2,3" against "4,5" gives 3 against 2.
			if(oldIdSplit.length != newIdSplit.length){
				result = "300";
			}else if (ServiceManager.getManager().getConfigService()
					.existHttpwhitelist(request)) {
				for(int i=0;i<oldIdSplit.length;i++){
					String oid = oldIdSplit[i];
					String nid = newIdSplit[i];
					// The per-pair try lets later pairs proceed. A non-numeric id records its old
					// id but leaves result unchanged, so the reply can be 200 with a non-empty
					// errorIdList.
					try {
						IAccountService accountService = ServiceManager.getManager().getAccountService();	
						if(!accountService.TransferAccount(Integer.parseInt(oid), Integer.parseInt(nid))){
							result = "400";
							errorIdList.add(oid);
						}
					} catch (Exception e) {
						e.printStackTrace();
						errorIdList.add(oid);
					} 
				}
			} else {
				result = "403";
			} 
			// Joins the failures without a trailing comma; for example, ["2","7"] gives "2,7".
			for (String id : errorIdList) {
				if(sb.length()>0){
					sb.append(",");
				}
				sb.append(id);
			}
		} catch (Exception ex) {
			result = "600";
			ex.printStackTrace();
		} finally {
			// On the 300, 403 and early 600 paths no pair ran, so errorIdList is the empty string.
			json.put("result", result);
			json.put("errorIdList", sb.toString());
			try {
				os.write(json.toString());
				os.flush();
				os.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		}
	}

}

/*
 * Gives controllers shared helpers for writing a JSON body and for setting the headers of a file
 * sent back to the client. The four-argument setDownloadHeader takes the filename from its
 * argument, then the "filename" request parameter, then a fallback. It takes the content type from
 * its argument, then the "mimetype" parameter, then an extension lookup through getMimeTypeByExt
 * and the shared MimeMap. Finally it encodes the filename to suit the browser named in the
 * User-Agent header.
 */
package com.melnelor.common.controllers;

import com.melnelor.common.util.BrowserUtil;
import com.melnelor.common.util.CodeUtil;
import com.melnelor.common.util.IoUtil;
import com.melnelor.common.util.PathUtil;
import com.melnelor.common.util.StringUtil;
import com.melnelor.common.util.data.BrowserInfo;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 抽象类
 * 
 */
public abstract class AbstractController {
	/**
	 * Mime类型
	 */
	public final static Map<String, String> MimeMap;
	
	static {
		// Keys are extensions without the dot, looked up exactly as PathUtil returns them. The
		// values are also checked by setDownloadHeader to decide whether an explicit mimetype can
		// be shown inline.
		MimeMap = new HashMap<>();
		MimeMap.put("pdf", "application/pdf");
		MimeMap.put("txt", "text/plain");
		MimeMap.put("jpg", "image/jpeg");
		MimeMap.put("jpeg", "image/jpeg");
		MimeMap.put("png", "image/png");
		MimeMap.put("gif", "image/gif");
	}
	
	/**
	 * 写入Json
	 * @param response
	 * @param jsonString
	 */
	protected void writeJson(HttpServletResponse response, String jsonString) {
		// The content type is set before any body bytes are written, because headers set after the
		// response is committed have no effect.
		response.setContentType("application/json");
		try {
			IoUtil.writeText(jsonString, response.getOutputStream());
		} catch (IOException ex) {
			// Wraps the checked IOException so subclasses need not declare it.
			throw new RuntimeException(ex.getMessage(), ex);
		}
	}

	/**
	 * 在HttpResponse头部写入文件下载信息
	 * @param request
	 * @param response
	 * @param filename
	 */
	protected void setDownloadHeader(HttpServletRequest request, HttpServletResponse response, String filename) {
		// A null content type lets the four-argument overload derive one from the request or the
		// extension.
		setDownloadHeader(request, response, null, filename);
	}
	
	/**
	 * 在HttpResponse头部写入文件下载信息
	 * @param request
	 * @param response
	 * @param contentType Mime文件类型
	 * @param filename
	 */
	protected void setDownloadHeader(HttpServletRequest request, HttpServletResponse response, String contentType, String filename) {
		if (StringUtil.isEmpty(filename))
			filename = request.getParameter("filename");
		if (StringUtil.isEmpty(filename))
			filename = "file.tmp";
		
		String disposition = "";
		
		// "-" marks that no mimetype parameter was sent, so that case can be told apart below.
		String mimetype = request.getParameter("mimetype");
		if (mimetype == null) mimetype = "-";
		// Any mimetype parameter containing "download" forces a generic binary type and an
		// attachment disposition, overriding an explicit contentType argument.
		if (mimetype.indexOf("download") > -1 || mimetype.indexOf("x-msdownload") > -1) {
			contentType = "application/x-msdownload";
			disposition += "attachment; ";
		}
		
		// An unknown explicit mimetype gets an attachment prefix. For example, mimetype=image/png
		// is a MimeMap value and stays inline, while application/zip is not and becomes an
		// attachment.
		if (StringUtil.isEmpty(contentType)) {
			if (mimetype.equals("-")) {
				contentType = this.getMimeTypeByExt(filename);
			} else {
				contentType = mimetype;
				if (!MimeMap.containsValue(mimetype.trim().toLowerCase()) && disposition.length() == 0) {
					disposition += "attachment; ";
				}
			}
		}
		
		// IE receives a URL-encoded UTF-8 name. Other browsers receive the UTF-8 bytes re-read as
		// ISO-8859-1, so the raw UTF-8 bytes pass through the header unchanged.
		BrowserInfo browserInfo = BrowserUtil.getBrowserInfoByUserAgent(request.getHeader("user-agent"));
		if (!browserInfo.isNull() && browserInfo.isIE()) {
			filename = CodeUtil.urlEncode(filename, "utf-8");
		} else {
			try {
				filename = new String(filename.getBytes("utf-8"),"iso8859-1");
			} catch (UnsupportedEncodingException ex) {
				throw new RuntimeException(ex.getMessage(), ex);
			}
		}
		
		// Example: filename "a.pdf" with no parameters gives Content-Disposition filename="a.pdf"
		// and content type application/pdf.
		disposition += "filename=\"" + filename+"\"";
		response.setHeader("Content-Disposition",  disposition);
		response.setContentType(contentType);
	}
	
	/**
	 * 根据文件扩展名获取mineType类型
	 * @param name
	 * @return
	 */
	protected String getMimeTypeByExt(String name) {
		// Any extension not in MimeMap falls back to application/octet-stream.
		String ext = PathUtil.getFileExtWithoutDot(name);
		
		if (MimeMap.containsKey(ext))
			return MimeMap.get(ext);
		else
			return "application/octet-stream"; 
	} 
	
}

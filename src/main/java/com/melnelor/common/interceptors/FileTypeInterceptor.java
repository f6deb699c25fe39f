/*
 * Rejects multipart uploads whose files do not pass the configured MIME-type and extension lists.
 * afterPropertiesSet normalizes both properties once after injection. The MIME list becomes a
 * comma-wrapped lowercase string, and the extensions become a regex anchored at the end of the
 * name. preHandle runs check on each uploaded file and stops at the first failure with a 403
 * plain-text reply.
 */
package com.melnelor.common.interceptors;

import com.melnelor.common.util.StringUtil;

import java.io.PrintWriter;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.servlet.HandlerInterceptor;

/**
 * 文件类型拦截器
 *
 */
@Component
public class FileTypeInterceptor implements HandlerInterceptor, InitializingBean  {
	/**
	 * An empty default or "*" means no MIME restriction.
	 */
	@Value("${dist.multipart.acceptable-mimetypes:}")
	private String acceptableMimetypes;
	
	@Value("${dist.multipart.acceptable-extensions:}")
	private String acceptableExtensions;
	
	Pattern acceptableExtensionPattern;
	
	@Override
	public void afterPropertiesSet() throws Exception {
		// 处理Mime Types
		if (StringUtil.isBlank(acceptableMimetypes) || acceptableMimetypes.trim().equals("*")) {
			acceptableMimetypes = "";
		} else {
			// Example: " image/png, Image/JPEG " becomes ",image/png,image/jpeg,". Wrapping in
			// commas lets check test ",type," so that "image/pn" cannot match by prefix.
			acceptableMimetypes = ","+ acceptableMimetypes.replaceAll("[\\s]", "").toLowerCase() + ",";
		}
		
		if (acceptableMimetypes == null || acceptableMimetypes.trim().equals("*")) {
			acceptableMimetypes = "";
		}
		
		// 文件后缀名处理
		if (acceptableExtensions != null && acceptableExtensions.trim().length() > 0) {
			// Whitespace and one trailing comma are removed before building the pattern.
			acceptableExtensions = acceptableExtensions.replaceAll("[\\s]", "").replaceAll(",$", "");
			if (acceptableExtensions.length() > 0) {
				// Example: "jpg,.png" becomes the pattern "(jpg|\.png)$", which is matched against
				// the lowercased original filename.
				String regex = "("+acceptableExtensions.replace(",", "|").replace(".", "\\.").toLowerCase() +")$";
				acceptableExtensionPattern = Pattern.compile(regex);
				
			}
		}
	}


	@Override
	public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
	
		// The default interface preHandle returns true, so non-multipart requests pass.
		boolean flag = HandlerInterceptor.super.preHandle(request, response, handler);
		if (request instanceof MultipartHttpServletRequest) {
			Map<String, MultipartFile> fileMap = ((MultipartHttpServletRequest)request).getFileMap(); 
			for (MultipartFile file : fileMap.values()) {
				if (!this.check(file)) {
					response.setStatus(HttpStatus.FORBIDDEN.value());
					response.setContentType("text/plain;charset=UTF-8");
					PrintWriter out = response.getWriter();
				    out.println("不支持的文件类型！");
					// Returning false stops the handler from running after the 403 body is
					// written.
					flag = false;
					break;
				}
			}
			
		}
		
		return flag;
	}
	
	/**
	 * 检查是否合法的文件类型
	 * @param file
	 * @return
	 */
    private boolean check(MultipartFile file) {
    	boolean flag = false;
    	// When neither list is configured, every file is accepted.
    	if (acceptableMimetypes.length() == 0 && acceptableExtensions.length() == 0) {
    		flag = true;
    	}
    	
    	if (!flag && acceptableMimetypes.length() > 0) {
    		// Check mimetype
    		String contentType = file.getContentType();
    		// The client-sent content type must match a listed entry exactly, including its case.
    		if (contentType != null && acceptableMimetypes.contains("," + contentType + ",")) {
    			flag = true;

    		}
    	}
    	
    	// 同时设置时，类型和后缀名都须合法
    	if (acceptableExtensionPattern != null && (flag || acceptableMimetypes.length() == 0)) {
    		String filename = file.getOriginalFilename();
    		flag = filename != null && acceptableExtensionPattern.matcher(filename.toLowerCase()).find();
    	}
    	
    	return flag;
    }
 
}

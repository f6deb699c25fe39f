/*
 * A serializable holder for one cookie's attributes. It is built either by parsing
 * Set-Cookie-style text or by copying a java.net.HttpCookie. toString writes it back out as
 * "name=value; " followed by each attribute that is set.
 */
package com.melnelor.common.proxy;

import com.melnelor.common.util.StringUtil;

import java.io.Serializable;
import java.net.HttpCookie;

/**
 * 代理Cookie信息
 * 
 */
public class ProxyCookie implements Serializable {
	/**
	 * 序列化ID 
	 */
	private static final long serialVersionUID = 7915625121535245235L;
	
	/**
	 * Cookie名称
	 */
	private String name;
	/**
	 * Cookie值
	 */
	private String value;
	/**
	 * Cookie路径
	 */
	private String path;
	/**
	 * 是否可以通过HttpOnly上对应URL获取
	 */
	private boolean httpOnly = false;
	/**
	 * 是否安全
	 */
	private boolean secure = false;
	/**
	 * 声明该Cookie的最大的有效时间
	 * <p>声明较早的话，到声明时间过去之后，该Cookie就会被自动删除。
	 * <p>默认值是-1，代表只要关闭浏览器就删除Cookie
	 */
	private int maxAge = -1;
	/**
	 * 该Cookie的过期时间
	 */
	private String expires;
	
	/**
	 * 获取Cookie名称
	 * @return
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * 设置Cookie名称
	 * @param name Cookie名称
	 */
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * 获取Cookie值
	 * @return
	 */
	public String getValue() {
		return value;
	}
	
	/**
	 * 设置Cookie值
	 * @param value Cookie值
	 */
	public void setValue(String value) {
		this.value = value;
	}
	
	/**
	 * 获取Cookie路径
	 * @return
	 */
	public String getPath() {
		return path;
	}
	
	/**
	 * 设置Cookie路径
	 * @param path Cookie路径
	 */
	public void setPath(String path) {
		this.path = path;
	}
	
	/**
	 * 是否可以通过HttpOnly上对应URL获取
	 * @return
	 */
	public boolean isHttpOnly() {
		return httpOnly;
	}
	
	/**
	 * 设置是否可以通过HttpOnly上对应URL获取Cookie
	 * @param httpOnly
	 */
	public void setHttpOnly(boolean httpOnly) {
		this.httpOnly = httpOnly;
	}
	
	/**
	 * 是否可以通过SSL传输
	 * @return
	 */
	public boolean isSecure() {
		return secure;
	}
	
	/**
	 * 设置是否可以通过SSL传输
	 * @param secure
	 */
	public void setSecure(boolean secure) {
		this.secure = secure;
	}
	
	/**
	 * 获取Cookie最大的有效时间
	 * @return
	 */
	public int getMaxAge() {
		return maxAge;
	}
	
	/**
	 * 设置Cookie的最大的有效时间
	 * @param maxAge
	 */
	public void setMaxAge(int maxAge) {
		this.maxAge = maxAge;
	}
	
	/**
	 * 获取Cookie过期时间
	 * @return
	 */
	public String getExpires() {
		return expires;
	}
	
	/**
	 * 设置Cookie过期时间
	 * @param expires
	 */
	public void setExpires(String expires) {
		this.expires = expires;
	}
	
	/**
	 * 将Cookie文本解析为Cookie对象
	 * @param cookieText Cookie文本
	 * @return 生成Cookie对象
	 */
	public static ProxyCookie parse(String cookieText) {
		ProxyCookie proxyCookie = new ProxyCookie();
		// The text is split on ';' and each piece is trimmed, so spaces around attributes do not
		// matter. Empty pieces, such as one after a trailing ';', are skipped.
		String[] items = cookieText.split("[;]");
		for (String item : items) {
			if (item.trim().length() == 0) {
				continue;
			}
			String attr = item.trim();
			// Flag and attribute names match case-insensitively, while their values keep their
			// original case.
			if (attr.equalsIgnoreCase("httponly")) {
				proxyCookie.setHttpOnly(true);
			} else if (attr.equalsIgnoreCase("secure")) {
				proxyCookie.setSecure(true);
			} else if (attr.toLowerCase().startsWith("expires=")) {
				// 8 is the length of "expires=", so the substring is the date text after it.
				proxyCookie.setExpires(attr.substring(8));
			} else if (attr.toLowerCase().startsWith("path=")) {
				// 5 is the length of "path=".
				proxyCookie.setPath(attr.substring(5));
			} else if (attr.toLowerCase().startsWith("max-age=")) {
				try {
					// A non-numeric Max-Age is ignored and leaves the default of -1.
					proxyCookie.setMaxAge(Integer.parseInt(attr.substring(8)));
				} catch (NumberFormatException e) {
					// 忽略不合法的Max-Age
				}
			} else if (proxyCookie.getName() == null && attr.contains("=")) {
				// The split happens at the first '='. For example, "SID=ab=c; Path=/; HttpOnly"
				// gives name SID, value "ab=c", path "/" and httpOnly true.
				int ie = attr.indexOf("=");
				proxyCookie.setName(attr.substring(0, ie));
				proxyCookie.setValue(attr.substring(ie + 1));
			}
		}
		return proxyCookie;
	}

	/**
	 * 将Cookie转为ProxyCookie对象
	 * @param cookie
	 * @return 转换结果
	 */
	public static ProxyCookie parse(HttpCookie cookie) {
		ProxyCookie proxyCookie = new ProxyCookie();
		
		proxyCookie.setName(cookie.getName());
		proxyCookie.setValue(cookie.getValue());
		proxyCookie.setPath(cookie.getPath());
		// HttpCookie reports max-age as a long, and the cast keeps only its low 32 bits. The
		// expiry text is not copied on this path.
		proxyCookie.setMaxAge((int)cookie.getMaxAge());
		proxyCookie.setHttpOnly(cookie.isHttpOnly());
		proxyCookie.setSecure(cookie.getSecure());
		
		return proxyCookie;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();

		// A null name or value is appended as the text "null".
		sb.append(this.getName());
		sb.append("=");
		sb.append(this.getValue());
		sb.append("; ");
		
		// -1 stands for a session cookie, so Max-Age is left out in that case.
		if (this.getMaxAge() != -1) {
			sb.append("Max-Age=");
			sb.append(this.getMaxAge());
			sb.append("; ");
		}
		
		if (StringUtil.isNotEmpty(this.getPath())) {
			sb.append("path=");
			sb.append(this.getPath());
			sb.append("; ");
		}
		
		if (this.isHttpOnly()) {
			sb.append("HttpOnly; ");
		}
		
		if (this.isSecure()) {
			sb.append("Secure; ");
		}
		
		if (this.getExpires() != null && this.getExpires().length() > 0) {
			sb.append("Expires=");
			sb.append(this.getExpires());
			sb.append("; ");
		}

		// The output always ends with "; ". For example, name a, value 1, path "/" and HttpOnly
		// give "a=1; path=/; HttpOnly; ".
		return sb.toString();
	}

    
}

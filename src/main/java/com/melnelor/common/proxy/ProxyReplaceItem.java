/*
 * Describes one rewrite rule for proxied reply bodies; its fields correspond to the entries of a
 * route's replaceDetail JSON. ProxyProcessor reads type and matchExpr to decide whether the rule
 * applies. When action is replace, it then applies replaceRegex and replaceContent with
 * String.replaceAll.
 */
package com.melnelor.common.proxy;

/**
 * 代理响应内容替换项
 * 
 */
public class ProxyReplaceItem {
	/**
	 * 适用的响应Content-Type，为空时适用于文本、JSON、JavaScript及XML
	 */
	private String type;
	/**
	 * 操作，默认为replace
	 */
	private String action = "replace";
	/**
	 * 适用的请求地址正则表达式，为空时总是适用
	 */
	private String matchExpr;
	/**
	 * 被替换内容的正则表达式
	 */
	private String replaceRegex;
	/**
	 * 替换内容
	 */
	private String replaceContent;
	
	public String getType() {
		return type;
	}
	
	public void setType(String type) {
		this.type = type;
	}
	
	public String getAction() {
		return action;
	}
	
	/**
	 * Any value other than replace makes ProxyProcessor skip the item.
	 */
	public void setAction(String action) {
		this.action = action;
	}
	
	public String getMatchExpr() {
		return matchExpr;
	}
	
	public void setMatchExpr(String matchExpr) {
		this.matchExpr = matchExpr;
	}
	
	public String getReplaceRegex() {
		return replaceRegex;
	}
	
	public void setReplaceRegex(String replaceRegex) {
		this.replaceRegex = replaceRegex;
	}
	
	public String getReplaceContent() {
		return replaceContent;
	}
	
	public void setReplaceContent(String replaceContent) {
		this.replaceContent = replaceContent;
	}
}

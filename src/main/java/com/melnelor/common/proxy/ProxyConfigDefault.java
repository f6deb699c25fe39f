/*
 * Describes one proxy route: a regex tested against request URLs, the target URI that matching
 * requests forward to, and the raw replace-item JSON. The setter for matchExpr compiles the
 * pattern straight away, so matched and matchedPath work only after setMatchExpr has been called.
 */
package com.melnelor.common.proxy;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 代理配置，由proxy.json中的一项生成
 * 
 */
public class ProxyConfigDefault {
	/**
	 * 匹配请求地址的正则表达式
	 */
	private String matchExpr;
	/**
	 * 代理目标地址
	 */
	private String targetUri;
	/**
	 * 内容替换项，JSON数组文本
	 */
	private String replaceDetail;
	
	/**
	 * Compiled from matchExpr in its setter and null until then.
	 */
	private Pattern matchPattern;
	
	public String getMatchExpr() {
		return matchExpr;
	}
	
	public void setMatchExpr(String matchExpr) {
		this.matchExpr = matchExpr;
		// An invalid expression throws PatternSyntaxException here, when the route is loaded,
		// rather than on the first match.
		this.matchPattern = Pattern.compile(matchExpr);
	}
	
	public String getTargetUri() {
		return targetUri;
	}
	
	public void setTargetUri(String targetUri) {
		this.targetUri = targetUri;
	}
	
	public String getReplaceDetail() {
		return replaceDetail;
	}
	
	public void setReplaceDetail(String replaceDetail) {
		this.replaceDetail = replaceDetail;
	}
	
	/**
	 * 请求地址是否匹配
	 * @param url
	 * @return
	 */
	public boolean matched(String url) {
		return matchPattern.matcher(url).find();
	}
	
	/**
	 * 获取请求地址中匹配的部分
	 * @param url
	 * @return 匹配的文本，不匹配时返回null
	 */
	public String matchedPath(String url) {
		Matcher matcher = matchPattern.matcher(url);
		// Returns only the first hit's text, e.g. /be for the URL above.
		return matcher.find() ? matcher.group() : null;
	}
}

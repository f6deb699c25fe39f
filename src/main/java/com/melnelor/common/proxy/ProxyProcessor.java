/*
 * Forwards one servlet request to the target of the proxy route that matches its URL, then copies
 * the reply back. initialize must run before execute: it resolves the route through ProxyService
 * and derives the prefix, cookie path and target URL that execute, createProxyRequest and
 * copyResponse then read. execute builds the outgoing request, with hop-by-hop headers removed and
 * the body either streamed or rebuilt as multipart. It lets the service add authorization and
 * sends the request through one static HttpClient. On the way back it rewrites Set-Cookie paths,
 * Location headers and, for matching text replies, the body. Each instance holds the state of a
 * single request.
 */
package com.melnelor.common.proxy;

import com.melnelor.common.util.StringUtil;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;

/**
 * 代理处理器：将请求转发至匹配的代理配置的目标地址，并将响应写回
 * 
 */
public class ProxyProcessor {
	public static final Logger logger = LoggerFactory.getLogger(ProxyProcessor.class);
	
	/**
	 * 逐跳头，不转发
	 */
	private static final Set<String> HopByHopHeaders = new HashSet<>(Arrays.asList("connection", "keep-alive",
			"proxy-authenticate", "proxy-authorization", "te", "trailer", "trailers", "transfer-encoding", "upgrade"));
	/**
	 * 不转发的请求头：逐跳头，以及由HttpClient自行设置的头
	 */
	private static final Set<String> SkippedRequestHeaders = new HashSet<>(HopByHopHeaders);
	static {
		// A forwarded host would name this server rather than the target, and a forwarded
		// content-length would clash with the one HttpClient derives from the outgoing entity.
		SkippedRequestHeaders.addAll(Arrays.asList("host", "content-length", "accept-encoding"));
	}
	/**
	 * 未指定类型的替换项适用的Content-Type
	 */
	private static final Pattern TextTypePattern = Pattern.compile("text|json|javascript|xml");
	
	/**
	 * 不跟随重定向，不保存Cookie
	 */
	private static final CloseableHttpClient httpClient = HttpClients.custom().disableRedirectHandling()
			.disableCookieManagement().setMaxConnPerRoute(100).setMaxConnTotal(200).build();
	
	protected final HttpServletRequest request;
	protected final HttpServletResponse response;
	protected final ProxyService proxyService;
	/**
	 * 请求地址，含查询字符串
	 */
	protected String requestUrl;
	/**
	 * 匹配的代理配置
	 */
	protected ProxyConfigDefault proxyConfig;
	/**
	 * 请求地址中截至代理路径及匹配路径的部分
	 */
	protected String proxyPrefix;
	/**
	 * 本服务的代理路径：上下文路径、代理路径及匹配路径
	 */
	protected String cookiePath;
	/**
	 * 转发的目标地址
	 */
	protected String targetUrl;
	
	public ProxyProcessor(HttpServletRequest request, HttpServletResponse response, ProxyService proxyService) {
		this.request = request;
		this.response = response;
		this.proxyService = proxyService;
	}
	
	/**
	 * 查找代理配置并计算目标地址
	 */
	public void initialize() {
		// getRequestURL has no query string, so the query is added to give the full URL that
		// routes and replace items are matched against.
		requestUrl = request.getRequestURL().toString();
		if (request.getQueryString() != null) {
			requestUrl += "?" + request.getQueryString();
		}
		// A null result marks an unmatched URL, which execute answers with 404.
		proxyConfig = proxyService.getProxyConfig(requestUrl, request);
		if (proxyConfig != null) {
			String proxyPath = proxyService.getProxyPath() + proxyConfig.matchedPath(requestUrl);
			// The split point is the first place proxyPath occurs in the URL; everything after it
			// is appended to the target URI.
			int end = requestUrl.indexOf(proxyPath) + proxyPath.length();
			proxyPrefix = requestUrl.substring(0, end);
			// copyResponse re-scopes the target's cookies to this path, so the browser sends them
			// back only on this route.
			cookiePath = request.getContextPath() + proxyPath;
			// The service may rewrite the target URL before it is stored. This overload takes a
			// String, while the one in execute takes the built request.
			targetUrl = proxyService.authorize(proxyConfig, request, proxyConfig.getTargetUri() + requestUrl.substring(end));
		}
	}
	
	/**
	 * 执行代理请求
	 * @throws IOException
	 */
	public void execute() throws IOException {
		// Unmatched URL: reply 404 without contacting any target.
		if (proxyConfig == null) {
			String message = "Proxy config not found: " + requestUrl;
			response.sendError(HttpStatus.NOT_FOUND.value(), message);
			logger.error(message);
			return;
		}
		
		HttpUriRequest proxyRequest = createProxyRequest();
		// Runs after the request is built so the service can add headers to it; the tests' service
		// adds X-Auth here.
		proxyService.authorize(proxyConfig, request, proxyRequest);
		CloseableHttpResponse proxyResponse;
		try {
			// Redirects are not followed, so a 3xx reaches copyResponse, which rewrites its
			// Location.
			proxyResponse = httpClient.execute(proxyRequest);
		} catch (IOException e) {
			// Connection failures become 502. Only the send is covered here; errors while copying
			// the reply reach the caller.
			String message = "Proxy target unreachable: " + targetUrl;
			response.sendError(HttpStatus.BAD_GATEWAY.value(), message);
			logger.error(message, e);
			return;
		}
		// try-with-resources on the existing variable closes the response, returning its
		// connection to the pool even when copying fails.
		try (proxyResponse) {
			copyResponse(proxyResponse);
		}
	}
	
	/**
	 * 创建转发请求：方法、请求头及请求体
	 * @return
	 * @throws IOException
	 */
	protected HttpUriRequest createProxyRequest() throws IOException {
		// Keeps the original method name verbatim, including methods RequestBuilder has no
		// constant for.
		RequestBuilder builder = RequestBuilder.create(request.getMethod()).setUri(targetUrl);
		boolean multipart = request.getContentType() != null && request.getContentType().toLowerCase().startsWith("multipart/");
		for (String name : Collections.list(request.getHeaderNames())) {
			// For multipart requests the incoming Content-Type is dropped, because its boundary
			// would not match the rebuilt body; the new entity supplies its own.
			if (SkippedRequestHeaders.contains(name.toLowerCase()) || (multipart && name.equalsIgnoreCase("content-type"))) {
				continue;
			}
			// Repeated headers are forwarded one value at a time, in their original order.
			for (String value : Collections.list(request.getHeaders(name))) {
				builder.addHeader(name, value);
			}
		}
		
		if (multipart) {
			// Spring已解析多部分请求，按各部分重新构建
			MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create()
					.setMode(HttpMultipartMode.BROWSER_COMPATIBLE).setCharset(StandardCharsets.UTF_8);
			try {
				// Every part, whether file or plain field, is re-added as binary with its own
				// content type, so field bytes such as non-ASCII text pass unchanged;
				// browser-compatible mode with UTF-8 writes part names and filenames as UTF-8.
				for (Part part : request.getParts()) {
					// Parts with no declared type are sent as application/octet-stream.
					ContentType contentType = part.getContentType() == null ? ContentType.DEFAULT_BINARY : ContentType.parse(part.getContentType());
					// Each part is read fully into memory before sending.
					entityBuilder.addBinaryBody(part.getName(), part.getInputStream().readAllBytes(), contentType, part.getSubmittedFileName());
				}
			} catch (ServletException e) {
				// ServletException is wrapped so that callers only deal with IOException.
				throw new IOException(e.getMessage(), e);
			}
			builder.setEntity(entityBuilder.build());
		} else if (request.getContentLengthLong() > 0 || request.getHeader("Transfer-Encoding") != null) {
			// A chunked body reports length -1, which InputStreamEntity treats as unknown; a
			// request without a body, such as a plain GET, gets no entity at all.
			builder.setEntity(new InputStreamEntity(request.getInputStream(), request.getContentLengthLong()));
		}
		return builder.build();
	}
	
	/**
	 * 写回响应状态、响应头及响应体
	 * @param proxyResponse
	 * @throws IOException
	 */
	protected void copyResponse(HttpResponse proxyResponse) throws IOException {
		// The status is copied as is, including 3xx codes, since redirects are not followed.
		response.setStatus(proxyResponse.getStatusLine().getStatusCode());
		String targetUri = proxyConfig.getTargetUri();
		for (Header header : proxyResponse.getAllHeaders()) {
			String name = header.getName();
			String value = header.getValue();
			// Content-Length is not hop-by-hop, so it passes through here; when the body is
			// rewritten below, setContentLength replaces it.
			if (HopByHopHeaders.contains(name.toLowerCase())) {
				continue;
			}
			if (name.equalsIgnoreCase("Set-Cookie")) {
				ProxyCookie cookie = ProxyCookie.parse(value);
				// e.g. sid=abc; Path=/api becomes a cookie with path /x/be, so the browser returns
				// it on proxied URLs instead of on the target's own path.
				cookie.setPath(cookiePath);
				value = cookie.toString();
			} else if (name.equalsIgnoreCase("Location") && value.startsWith(targetUri)) {
				value = proxyService.revertUrl(proxyConfig, proxyPrefix + value.substring(targetUri.length()));
			}
			response.addHeader(name, value);
		}
		
		HttpEntity entity = proxyResponse.getEntity();
		// Replies without an entity, such as a body-less 302, end after status and headers.
		if (entity == null) {
			return;
		}
		List<ProxyReplaceItem> items = listApplicableReplaceItem(entity);
		if (items.isEmpty()) {
			// With no applicable item the body is streamed byte for byte, which keeps binary
			// replies intact.
			entity.writeTo(response.getOutputStream());
			return;
		}
		// Uses the charset from Content-Type, or UTF-8 if none is given; the same charset decodes
		// and re-encodes, so untouched characters round-trip.
		Charset charset = ContentType.getOrDefault(entity).getCharset();
		if (charset == null) {
			charset = StandardCharsets.UTF_8;
		}
		String text = EntityUtils.toString(entity, charset);
		for (ProxyReplaceItem item : items) {
			// Only the replace action has any effect; items with any other action are skipped.
			if ("replace".equals(item.getAction())) {
				// replaceAll treats replaceContent as a replacement template, so $ and backslash
				// in it are special. Items apply in list order, each one on the previous result.
				text = text.replaceAll(item.getReplaceRegex(), item.getReplaceContent());
			}
		}
		byte[] bytes = text.getBytes(charset);
		// The length comes from the re-encoded bytes, e.g. 17 for <p>proxy page</p>, overriding
		// the length copied from the target.
		response.setContentLength(bytes.length);
		response.getOutputStream().write(bytes);
	}
	
	/**
	 * 获取适用于本次请求及响应类型的替换项
	 * @param entity
	 * @return
	 */
	protected List<ProxyReplaceItem> listApplicableReplaceItem(HttpEntity entity) {
		// A missing Content-Type becomes empty, which matches neither the text pattern nor any
		// typed item, so no item applies.
		String contentType = entity.getContentType() == null ? "" : entity.getContentType().getValue().toLowerCase();
		List<ProxyReplaceItem> items = new ArrayList<>();
		for (ProxyReplaceItem item : proxyService.listReplaceItem(proxyConfig)) {
			// A blank matchExpr applies to every URL; otherwise the expression is compiled on each
			// call and searched in the full request URL, query included.
			boolean urlMatched = StringUtil.isBlank(item.getMatchExpr()) || Pattern.compile(item.getMatchExpr()).matcher(requestUrl).find();
			// Untyped items apply only to text-like types; typed items match by substring, e.g.
			// type html matches text/html; charset=utf-8.
			boolean typeMatched = StringUtil.isBlank(item.getType()) ? TextTypePattern.matcher(contentType).find()
					: contentType.contains(item.getType().toLowerCase());
			if (urlMatched && typeMatched) {
				items.add(item);
			}
		}
		return items;
	}
}

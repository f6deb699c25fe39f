/*
 * A servlet filter that fills the shared global ContextHolder from an incoming request. It records
 * the context path, scheme, host and port, then marks the holder initialized. It passes every
 * request on down the chain, whether or not it did the filling.
 */
package com.melnelor.common.filters;

import com.melnelor.common.util.BeanUtil;
import com.melnelor.common.util.StringUtil;
import com.melnelor.common.util.data.ContextHolder;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * 全局过滤器，会初始化全局ContextHolder对象
 * 
 * <pre>
 * &#64;Bean
 * public FilterRegistrationBean<GlobalFilter> globalFilterRegistration() {
 * 	FilterRegistrationBean<GlobalFilter> result = new FilterRegistrationBean<>();
 * 	result.setFilter(new GlobalFilter());
 * 	result.addUrlPatterns(new String[] { "/*" });
 * 	return result;
 * }
 * </pre>
 */
public class GlobalFilter implements Filter {
	
	@Override
    public void init(FilterConfig filterConfig) throws ServletException {}

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain) throws IOException, ServletException {
    	ContextHolder globalContextHolder = BeanUtil.getGlobalContextHolder();
    	// This runs on any request that finds the holder uninitialized or without a scheme. Once
    	// both are present, later requests skip the block and the first values are kept.
    	if (!globalContextHolder.isInitialized() || StringUtil.isEmpty(globalContextHolder.getServerScheme())) {
    		globalContextHolder.setContextPath(request.getServletContext().getContextPath());
    		globalContextHolder.setServerScheme(request.getScheme());
    		globalContextHolder.setServerHost(request.getServerName());
    		globalContextHolder.setServerPort(request.getServerPort());
    		// A non-positive port is replaced by a default: 80 for the http scheme, and 443 for
    		// any other scheme.
    		if (globalContextHolder.getServerPort() <= 0) {
    			globalContextHolder.setServerPort("http".equalsIgnoreCase(request.getScheme()) ? 80 : 443);
    		}
    		// The holder is marked initialized only after all four values are set.
    		globalContextHolder.initialize();
    	}
    	
        // The chain continues on every path, so the filter never blocks a request.
        filterChain.doFilter(request, response);
    }

    @Override
    public void destroy() {}
}

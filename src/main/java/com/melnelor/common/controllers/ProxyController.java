/*
 * Handles every request under /x/ by handing it to a proxy processor. It looks up a ProxyService
 * bean and answers 403 when there is none. Otherwise it builds the processor class named by that
 * service, passing the request, response and service to its constructor. It then runs initialize
 * before execute.
 */
package com.melnelor.common.controllers;

import com.melnelor.common.proxy.ProxyProcessor;
import com.melnelor.common.proxy.ProxyService;
import com.melnelor.common.util.BeanUtil;
import com.melnelor.common.util.ReflectUtil;

import io.swagger.v3.oas.annotations.Hidden;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 代理控制器
 * 
 */
@RestController
@Hidden
public class ProxyController {
	/**
	 * 执行代理请求
	 * @param request
	 * @param response
	 * @throws IOException
	 */
	@RequestMapping(value = "/x/**")
	public void execute(HttpServletRequest request, HttpServletResponse response) throws IOException {
		ProxyService proxyService = BeanUtil.getBeanOfSuitable(ProxyService.class);
		
		if (proxyService == null) {
			String message = "ProxyService not found!";
			// The error is sent before logging, and the early return keeps the method from trying
			// to build a processor without a service.
			response.sendError(HttpStatus.FORBIDDEN.value(), message);
			ProxyProcessor.logger.error(message);
			return;
		}
		
		// The class is chosen at runtime by the service. It is built through a constructor taking
		// the request, the response and the service, in that order.
		ProxyProcessor processor = ReflectUtil.newInstance(ProxyProcessor.class, proxyService.getProcessorClassName(), new Object[] { request, response, proxyService });
		// initialize must run before execute on the same processor instance.
		processor.initialize();
		processor.execute();
	}
}

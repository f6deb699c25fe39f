/*
 * Wraps controller responses in a Result envelope when configuration enables the feature and the
 * request opts in through a header or parameter. Since supports accepts every response,
 * beforeBodyWrite runs for all of them. It returns the body untouched when the feature is
 * disabled, the body is null, the request has not opted in, the body is already a Result, or the
 * body is a JSON-object string with a code key. Other strings become a Result's JSON text and
 * other objects become a Result instance. Any exception is logged and the original body is
 * returned.
 */
package com.melnelor.common.advice;

import com.alibaba.fastjson.JSONObject;
import com.melnelor.common.util.LogUtil;
import com.melnelor.common.util.StringUtil;
import com.melnelor.common.util.data.Result;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.core.MethodParameter;
import org.springframework.core.env.Environment;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.http.server.ServletServerHttpRequest;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.servlet.mvc.method.annotation.ResponseBodyAdvice;

@ControllerAdvice
public class ResponseBodyAnalysis implements ResponseBodyAdvice<Object> {
    /**
     * Set once in the constructor, and only the exact string "true" enables wrapping, so values
     * such as "TRUE" or "yes" leave it off.
     */
    private boolean isEnable;
    private String paramName;

    public ResponseBodyAnalysis(Environment env) {
        isEnable = "true".equals(env.getProperty("dist.res.build.enable", "false"));
        // Header or parameter name that a request must set to "true" to opt in; it defaults to
        // buildResBody.
        paramName = env.getProperty("dist.res.build.paramName", "buildResBody");

    }

    @Override
    public boolean supports(MethodParameter returnType, Class<? extends HttpMessageConverter<?>> converterType) {
        return true;
    }

    @Override
    public Object beforeBodyWrite(Object body, MethodParameter returnType, MediaType selectedContentType, Class<? extends HttpMessageConverter<?>> selectedConverterType, ServerHttpRequest request, ServerHttpResponse response) {
        // 未启用则不作处理
        if (!isEnable) {
            return body;
        }

        // 如果body的值为null，则不作处理
        if (body == null) {
            return body;
        }

        try {
            // 如果请求头或请求参数中不包含 paramName配置的值为true,则不作处理
            HttpServletRequest req = ((ServletServerHttpRequest) request).getServletRequest();
            if (!isContainsParam(req)) {
                return body;
            }

            // Strings are wrapped and returned as JSON text rather than as a Result object. For
            // example, {"code":0} passes through unchanged, while {"a":1} or plain ok is wrapped.
            if (String.class.equals(body.getClass())) {
                if (isJsonObject(body.toString())) {
                    JSONObject jsonObject = JSONObject.parseObject(body.toString());
                    // 如果body中包含code,则不做包装
                    if (!jsonObject.containsKey("code")) {
                        return Result.success(body).toJson();

                    } else {
                        return body;
                    }
                } else {
                    return Result.success(body).toJson();
                }
            }

            if (Result.class.equals(body.getClass())) {
                return body;
            }

            return Result.success(body);
        } catch (Exception e) {
            LogUtil.error(e);
        }
        return body;
    }

    private boolean isJsonObject(String data) {
        if (StringUtil.isEmpty(data)) {
            return false;
        }

        // Only the first and last characters are checked, so any text that starts with { and ends
        // with } goes on to parseObject in beforeBodyWrite.
        if (data.startsWith("{") && data.endsWith("}")) {
            return true;
        }

        return false;
    }

    private boolean isContainsParam(HttpServletRequest request) {
        // The header is checked first. When it is not "true", the first value of the request
        // parameter decides, and an empty value array counts as false.
        String header = request.getHeader(paramName);
        if ("true".equals(header)) {
            return true;
        }

        Map<String, String[]> parameterMap = request.getParameterMap();
        if (parameterMap.containsKey(paramName)) {
            String[] strings = parameterMap.get(paramName);
            String value = strings.length > 0 ? strings[0] : "false";

            return "true".equals(value);
        }
        return false;
    }
}

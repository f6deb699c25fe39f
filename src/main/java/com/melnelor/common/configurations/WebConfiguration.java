/*
 * Sets up Spring MVC: open CORS on all paths, a converter factory for DistSerializable request
 * parameters, the root view, an optional file type interceptor and a global servlet filter. It
 * also hands the application context to BeanUtil and makes sure the ObjectMapper field uses
 * DateFmt for dates. afterPropertiesSet creates that mapper when none is injected, and
 * addFormatters passes the same field to the converter factory.
 */
package com.melnelor.common.configurations;

import com.melnelor.common.base.converters.DistConverterFactory;
import com.melnelor.common.filters.GlobalFilter;
import com.melnelor.common.interceptors.FileTypeInterceptor;
import com.melnelor.common.util.BeanUtil;
import com.melnelor.common.util.format.DateFmt;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.text.DateFormat;

import javax.servlet.Filter;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.format.FormatterRegistry;
import org.springframework.web.servlet.config.annotation.CorsRegistry;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.ViewControllerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration
public class WebConfiguration implements WebMvcConfigurer, InitializingBean, ApplicationContextAware {
    @Autowired(required = false)
    ObjectMapper objectMapper;

    @Autowired(required = false)
    FileTypeInterceptor fileTypeInterceptor;

    @Override
    public void addCorsMappings(CorsRegistry registry) {
        // Any origin, method and header is allowed on every path.
        registry.addMapping("/**").allowedOrigins("*").allowedMethods("*").allowedHeaders("*");
    }

    @Override
    public void addFormatters(FormatterRegistry registry) {
        registry.addConverterFactory(new DistConverterFactory(objectMapper));
    }

    @Override
    public void addViewControllers(ViewControllerRegistry registry) {
        // Requests to the root path render the view named index.
        registry.addViewController("/").setViewName("index");
    }

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        // The interceptor is optional; without a bean of that type, no interceptor is added.
        if (fileTypeInterceptor != null) {
            registry.addInterceptor(fileTypeInterceptor);
        }
    }


    /**
     * 设置时间处理方式
     *
     * @throws Exception
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        // When no mapper is injected, a new one is created and kept only in this field; it is not
        // registered as a bean.
        if (objectMapper == null) {
            objectMapper = new ObjectMapper();
        }

        DateFormat df = objectMapper.getDateFormat();
        // An existing DateFmt is kept and any other format is replaced. The pattern writes
        // timestamps with milliseconds and a numeric zone offset such as +0800.
        if (df == null || !(df instanceof DateFmt)) {
            DateFmt dateFmt = new DateFmt("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
            objectMapper.setDateFormat(dateFmt);
        }
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        BeanUtil.setApplicationContext(applicationContext);
    }

    @Bean
    public FilterRegistrationBean<Filter> registerGlobalFilter() {
        FilterRegistrationBean<Filter> registration = new FilterRegistrationBean<>();
        registration.setFilter(new GlobalFilter());
        registration.addUrlPatterns("/*");
        // Order 100 places this filter after filters with lower order values.
        registration.setOrder(100);
        return registration;
    }
}

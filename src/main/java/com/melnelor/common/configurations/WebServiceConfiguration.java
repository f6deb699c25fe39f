/*
 * Publishes CXF web service endpoints once the Spring context has refreshed. Every bean whose type
 * carries AutoPublish is wrapped in a JAX-WS endpoint on the injected bus and published at the
 * address the annotation gives.
 */
package com.melnelor.common.configurations;

import com.melnelor.common.ws.AutoPublish;

import org.apache.cxf.Bus;
import org.apache.cxf.jaxws.EndpointImpl;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;

/**
 * 发布标注了AutoPublish的Web服务
 */
@Configuration
public class WebServiceConfiguration {

    /**
     * The CXF bus on which every endpoint is created.
     */
    @Autowired
    Bus bus;

    /**
     * 上下文启动后，将每个标注了AutoPublish的Bean发布到其publishAddress
     *
     * @param event
     */
    @EventListener
    public void publish(ContextRefreshedEvent event) {
        ApplicationContext context = event.getApplicationContext();
        // Lists only beans whose type carries AutoPublish, and repeats the work on every refresh
        // event the context sends.
        for (String beanName : context.getBeanNamesForAnnotation(AutoPublish.class)) {
            AutoPublish autoPublish = context.findAnnotationOnBean(beanName, AutoPublish.class);
            // The endpoint serves the Spring-managed bean instance itself, so calls reach the bean
            // as the context built it.
            new EndpointImpl(bus, context.getBean(beanName)).publish(autoPublish.publishAddress());
        }
    }
}

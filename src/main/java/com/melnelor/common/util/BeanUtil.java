/*
 * Gives static access to the Spring ApplicationContext and to one JVM-wide ContextHolder.
 * setApplicationContext must run before getBeanOfSuitable or ServerUtil can use the context; until
 * then the field is null.
 */
package com.melnelor.common.util;

import com.melnelor.common.util.data.ContextHolder;
import com.melnelor.common.util.data.Priority;

import org.springframework.context.ApplicationContext;

/**
 * Bean工具类
 */
public class BeanUtil {
    /**
     * Package-private so that ServerUtil reads it directly.
     */
    static ApplicationContext applicationContext;

    /**
     * A single instance shared by the whole JVM, not one per context.
     */
    private static final ContextHolder GLOBAL_CONTEXT_HOLDER = new ContextHolder();

    public static void setApplicationContext(ApplicationContext applicationContext) {
        BeanUtil.applicationContext = applicationContext;
    }

    /**
     * 获取指定类型中优先级最高的Bean，非Priority的Bean优先级为0，没有时返回null
     */
    public static <T> T getBeanOfSuitable(Class<T> type) {
        T suitable = null;
        // The null check lets the first bean in whatever its priority, so a lone bean with a
        // negative priority is still returned.
        int suitablePriority = 0;
        for (T bean : applicationContext.getBeansOfType(type).values()) {
            int priority = (bean instanceof Priority) ? ((Priority) bean).getPriority() : 0;
            // Ties keep the bean seen first, so among equal priorities the map's order decides;
            // with priorities 0 and 1, the bean with 1 wins.
            if (suitable == null || priority > suitablePriority) {
                suitable = bean;
                suitablePriority = priority;
            }
        }
        return suitable;
    }

    /**
     * 获取全局上下文信息
     */
    public static ContextHolder getGlobalContextHolder() {
        return GLOBAL_CONTEXT_HOLDER;
    }
}

/*
 * Lets a bean declare a rank, and BeanUtil.getBeanOfSuitable picks the highest.
 */
package com.melnelor.common.util.data;

/**
 * 优先级，值大者优先
 */
public interface Priority {
    int getPriority();
}

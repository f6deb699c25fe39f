/*
 * Registers a Spring converter that turns a request string into a Long array through ParseUtil,
 * passing null as the second argument.
 */
package com.melnelor.common.base.converters;

import com.melnelor.common.util.ParseUtil;

import org.springframework.context.annotation.Configuration;
import org.springframework.core.convert.converter.Converter;

@Configuration
public class LongArrayConverter implements Converter<String, Long[]> {
    @Override
    public Long[] convert(String source) {
        return ParseUtil.getLongArray(source, null);
    }
}

/*
 * Registers a Spring converter that turns a request string into a String array through ParseUtil,
 * passing null as the second argument.
 */
package com.melnelor.common.base.converters;

import com.melnelor.common.util.ParseUtil;

import org.springframework.context.annotation.Configuration;
import org.springframework.core.convert.converter.Converter;

@Configuration
public class StringArrayConverter implements Converter<String, String[]> {
    @Override
    public String[] convert(String source) {
        return ParseUtil.getStringArray(source, null);
    }
}

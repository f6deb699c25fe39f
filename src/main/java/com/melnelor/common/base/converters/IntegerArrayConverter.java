/*
 * Registers a Spring converter that turns a request string into an Integer array through
 * ParseUtil, passing null as the second argument.
 */
package com.melnelor.common.base.converters;

import com.melnelor.common.util.ParseUtil;

import org.springframework.context.annotation.Configuration;
import org.springframework.core.convert.converter.Converter;

@Configuration
public class IntegerArrayConverter implements Converter<String, Integer[]> {
    @Override
    public Integer[] convert(String source) {
        return ParseUtil.getIntegerArray(source, null);
    }
}

/*
 * Lets Spring bind a request string to any DistSerializable type by parsing the string as JSON
 * with a Jackson ObjectMapper. getConverter creates a converter for each target type, and that
 * converter reads the factory's objectMapper at conversion time, so the mapper must be set before
 * the first conversion.
 */
package com.melnelor.common.base.converters;

import com.melnelor.common.base.DistSerializable;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.core.convert.converter.Converter;
import org.springframework.core.convert.converter.ConverterFactory;

public class DistConverterFactory implements ConverterFactory<String, DistSerializable> {
    ObjectMapper objectMapper;

    public DistConverterFactory() {
    }

    public DistConverterFactory(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    public ObjectMapper getObjectMapper() {
        return objectMapper;
    }

    public void setObjectMapper(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    @Override
    public <T extends DistSerializable> Converter<String, T> getConverter(Class<T> targetType) {
        return new DmapSerializableConverter<>(targetType);
    }

    private final class DmapSerializableConverter<T extends DistSerializable> implements Converter<String, T> {
        Class<T> targetType;

        public DmapSerializableConverter(Class<T> targetType) {
            this.targetType = targetType;
        }

        @Override
        public T convert(String source) {
            try {
                // Any failure here, including a null mapper, is rethrown as a RuntimeException
                // that carries no message or cause.
                return objectMapper.readValue(source, targetType);
            } catch (Exception e) {
                throw new RuntimeException();
            }
        }
    }
}

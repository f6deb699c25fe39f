package com.melnelor.common.base;

import java.io.Serializable;

/**
 * Defines an argument capable of being serialized.
 */
public interface DistSerializable extends Serializable {
}

package com.renvalor.entity.threshold;

// Jackson value filter: values equal to Float.MIN_VALUE (the "not set" marker) are left out.
class FilterMinValues {
	/**
	 * Jackson calls equals with the property's value and leaves the property out when this returns
	 * true.
	 */
	@Override
	public boolean equals(Object obj) {
		// Null and non-Float values return false, so they are always written.
		if (obj == null) {
			return false;
		}
		if (obj instanceof Float) {
			Float f = (Float) obj;
			return f.floatValue() == Float.MIN_VALUE;
		}
		return false;
	}
}

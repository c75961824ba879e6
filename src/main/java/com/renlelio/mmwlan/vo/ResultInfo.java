/*
 * Mutable record of five strings: name, value, type, message and extra. Each has a final getter
 * and setter.
 */
package com.renlelio.mmwlan.vo;

/**
 * 功能描述：ResultInfo
 * 
 */
public final class ResultInfo {
	/**
	 * There is no constructor that sets values, so every field is null until its setter runs, and
	 * no setter checks its input.
	 */
	private String name;

	private String value;

	private String type;

	private String message;

	private String extra;

	public final String getName() {
		return name;
	}

	public final void setName(String name) {
		this.name = name;
	}

	public final String getValue() {
		return value;
	}

	public final void setValue(String value) {
		this.value = value;
	}

	public final String getType() {
		return type;
	}

	public final void setType(String type) {
		this.type = type;
	}

	public final String getMessage() {
		return message;
	}

	public final void setMessage(String message) {
		this.message = message;
	}

	public final String getExtra() {
		return extra;
	}

	public final void setExtra(String extra) {
		this.extra = extra;
	}

}

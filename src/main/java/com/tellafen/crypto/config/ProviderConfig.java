/*
 * Abstract holder for one driver's name, device name and Version, all fixed by the constructor
 * with no setters. Each concrete kind of driver config is a subclass.
 */
package com.tellafen.crypto.config;

import com.tellafen.crypto.Version;

/**
 * 一个驱动的配置：名称、设备名称和版本
 */
public abstract class ProviderConfig {
	private String name;
	private String deviceName;
	private Version version;

	public ProviderConfig(String name, String deviceName, Version version) {
		this.name = name;
		this.deviceName = deviceName;
		this.version = version;
	}

	public String getName() {
		return name;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public Version getVersion() {
		return version;
	}
}

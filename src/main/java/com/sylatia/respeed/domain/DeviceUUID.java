package com.sylatia.respeed.domain;

/**
 * A service UUID and the UUID of the characteristic within it that takes the light's commands.
 */
public class DeviceUUID {
	private String serviceId;
	private String characteristicId;

	public DeviceUUID(String serviceId, String characteristicId) {
		this.serviceId = serviceId;
		this.characteristicId = characteristicId;
	}

	public String getServiceId() {
		return serviceId;
	}

	public String getCharacteristicId() {
		return characteristicId;
	}
}

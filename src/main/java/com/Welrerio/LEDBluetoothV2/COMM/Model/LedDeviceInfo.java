/*
 * Serializable holder for one LED device's identity and settings: type, firmware version, name,
 * MAC, group ID, connection flag, mesh name and a numeric colour order. The setters store values
 * with no checks. getMeshName turns a null mesh name into an empty string, and getColorOrder turns
 * the colour-order number into a channel-order string.
 */
package com.Welrerio.LEDBluetoothV2.COMM.Model;

import java.io.Serializable;

public class LedDeviceInfo implements Serializable {
	int type = 0;
	int version = 0;
	String name;
	String mac;
	String groupUniID;
	public boolean connected = false;
	private String uuid = "";
	int colorOrder = 1;// 颜色顺序：1=RGB,2=RBG,3=GRB,4=GBR,5=BRG,6=BGR
	String meshName;

	public LedDeviceInfo() {
	}

	public String getMeshName() {
		return this.meshName == null ? "" : this.meshName;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setMeshName(String meshName) {
		this.meshName = meshName;
	}

	public int getType() {
		return type;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public String getMac() {
		return mac;
	}

	public void setGroupUniID(String groupUniID) {
		this.groupUniID = groupUniID;
	}

	public String getUuid() {
		return uuid;
	}

	public int getVersion() {
		return this.version;
	}

	/**
	 * Maps colorOrder 1 to 6 to the letter sequence listed beside the field. Any other value,
	 * including 0, falls back to "RGB", so the result is never null. For example, colorOrder 3
	 * gives "GRB".
	 */
	public String getColorOrder() {
		String order = null;
		if (this.colorOrder == 1) {
			order = "RGB";
		} else if (this.colorOrder == 2) {
			order = "RBG";
		} else if (this.colorOrder == 3) {
			order = "GRB";
		} else if (this.colorOrder == 4) {
			order = "GBR";
		} else if (this.colorOrder == 5) {
			order = "BRG";
		} else if (this.colorOrder == 6) {
			order = "BGR";
		} else {
			order = "RGB";
		}
		return order;
	}

	public String getGroupUniID() {
		return groupUniID;
	}

}

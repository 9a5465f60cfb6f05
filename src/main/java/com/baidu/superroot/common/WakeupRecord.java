/*
 * A serializable bean for one wake-up event. Its identity is the pair of source and destination
 * packages, while the action, name, count, time and block flag are plain data.
 */
package com.baidu.superroot.common;

import java.io.Serializable;

/**
 * One app (src) waking another (dest) with an action, how often, and whether it is blocked.
 * Records are one per src and dest, as the store keys them.
 */
public class WakeupRecord implements Serializable {
	/**
	 * A fixed serial version lets serialized records keep deserializing across compatible changes
	 * to the field set.
	 */
	private static final long serialVersionUID = 1L;

	private String srcPackage;
	private String srcName;
	private String destPackage;
	private String action;
	private boolean deny;
	private int num;
	private long time;

	public String getSrcPackage() {
		return srcPackage;
	}

	public void setSrcPackage(String srcPackage) {
		this.srcPackage = srcPackage;
	}

	public String getSrcName() {
		return srcName;
	}

	public void setSrcName(String srcName) {
		this.srcName = srcName;
	}

	public String getDestPackage() {
		return destPackage;
	}

	public void setDestPackage(String destPackage) {
		this.destPackage = destPackage;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public boolean isDeny() {
		return deny;
	}

	public void setDeny(boolean deny) {
		this.deny = deny;
	}

	public int getNum() {
		return num;
	}

	public void setNum(int num) {
		this.num = num;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof WakeupRecord)) {
			return false;
		}
		WakeupRecord other = (WakeupRecord) o;
		// The action, count, time and deny flag play no part in equality, so a record with an
		// updated count still matches its stored copy.
		return String.valueOf(srcPackage).equals(other.srcPackage)
				&& String.valueOf(destPackage).equals(other.destPackage);
	}

	@Override
	public int hashCode() {
		// Mixes the same two packages that equals compares; String.valueOf turns a null package
		// into the text "null" instead of throwing.
		return String.valueOf(srcPackage).hashCode() * 31 + String.valueOf(destPackage).hashCode();
	}
}

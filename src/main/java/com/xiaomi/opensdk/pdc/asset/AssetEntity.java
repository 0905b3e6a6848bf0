/*
 * Immutable record of a stored asset: its type, ID, size and whether the server already held it.
 * Equality uses only type, ID and size.
 */
package com.xiaomi.opensdk.pdc.asset;

public class AssetEntity {

	public final String type;

	public final String assetID;

	public final long size;

	public final boolean existed;

	/**
	 * New entities default to not having existed on the server.
	 */
	public AssetEntity(String type, String assetID, long size) {
		this(type, assetID, size, false);
	}

	public AssetEntity(String type, String assetID, long size, boolean existed) {
		this.type = type;
		this.assetID = assetID;
		this.size = size;
		this.existed = existed;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof AssetEntity) {
			AssetEntity entity = (AssetEntity) o;
			if (type.equals(entity.type) && assetID.equals(entity.assetID)
					&& size == entity.size) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Hashes the toString text, which holds exactly the three fields equals compares, so equal
	 * entities hash alike.
	 */
	@Override
	public int hashCode() {
		return toString().hashCode();
	}

	@Override
	public String toString() {
		return "AssetEntity [type=" + type + ", assetID=" + assetID + ", size=" + size + "]";
	}
}

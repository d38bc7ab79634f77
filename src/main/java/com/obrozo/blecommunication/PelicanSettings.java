/*
 * Persists a Pelican device's address, security token, serial number, timestamp and count to the
 * default SharedPreferences, each setter assigning its field and committing through one shared
 * editor. The keys carry a "Pelican" prefix. Stored values are not loaded back, and this class
 * does not write version to storage.
 */
package com.obrozo.blecommunication;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

final class PelicanSettings 
{
	SharedPreferences prefs;
	SharedPreferences.Editor editor;
	public String address;
	/**
	 * This default lives only in the object until setSecurityToken stores a value.
	 */
	public String securityToken = "TESTsecurityTEST";
	public int version = 1;
	public String serialNumber;
	public long timestamp;
	public int count;
	public long lastSyncTime;
	public boolean pending;
	public boolean enabled;

	public PelicanSettings(Context context) {
		this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
		this.editor = this.prefs.edit();
	}

	/**
	 * lastSyncTime has no setter, so reset writes it inline under its own key; the method makes
	 * three separate commits.
	 */
	public final void reset() {
		setTimestamp(0L);
		setCount(0);
		this.lastSyncTime = 0L;
		this.editor.putLong("PelicanNS000-049", this.lastSyncTime);
		this.editor.commit();
	}

	public final void setAddress(String s) {
		this.address = s;
		this.editor.putString("PelicanNS000-040", this.address);
		this.editor.commit();
	}

	public final void setSecurityToken(String s) {
		this.securityToken = s;
		this.editor.putString("PelicanNS000-041", this.securityToken);
		this.editor.commit();
	}

	public final void setSerialNumber(String s) {
		this.serialNumber = s;
		this.editor.putString("PelicanNS000-042", this.serialNumber);
		this.editor.commit();
	}

	public final void setTimestamp(long l) {
		this.timestamp = l;
		this.editor.putLong("PelicanNS000-043", this.timestamp);
		this.editor.commit();
	}

	public final void setCount(int i) {
		this.count = i;
		this.editor.putInt("PelicanNS000-054", this.count);
		this.editor.commit();
	}
}

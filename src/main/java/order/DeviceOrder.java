/*
 * Orders device JSON objects by "name", ignoring case; a missing name reads as "", so such devices
 * sort first.
 */
package order;

import java.util.Comparator;

import org.json.JSONObject;

/** Reihenfolge der Geräte; 1: nach Namen, ohne Groß- und Kleinschreibung */
public final class DeviceOrder implements Comparator<Object> {
	public final int kind;

	public DeviceOrder(int kind) {
		this.kind = kind;
	}

	@Override
	public final int compare(Object a, Object b) {
		return ((JSONObject) a).optString("name").compareToIgnoreCase(((JSONObject) b).optString("name"));
	}
}

/*
 * Holds one parameter as a name and a string value, which can also be read as an int or a float.
 * It converts to and from a JSON object with "name" and "value" keys. The constructors turn null
 * into an empty string, but the setters store whatever they are given. parseJson changes the
 * fields only after it has read both keys, so a MessageException leaves the parameter unchanged.
 */
package se.nordevo.keymessages;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Holds a message parameter.
 * 
 */

public class MessageParam {

	protected String name;
	protected String value;

	public MessageParam(final String name) {
		this(name, "");
	}

	public MessageParam(final String name, final String value) {
		this.name = (name == null ? "" : name);
		this.value = (value == null ? "" : value);
	}

	public MessageParam(final MessageParam param) {
		if (null == param) {
			this.name = "";
			this.value = "";
		} else {
			this.name = param.getName();
			this.value = param.getValue();
		}
	}

	/**
	 * Returns 0.0f when the value is null or is not a valid float.
	 */
	public float getFloatValue() {
		float f = 0.0f;
		try {
			f = (this.value == null ? 0.0f : Float.parseFloat(this.value));
		} catch (NumberFormatException e) {
			f = 0.0f;
		}
		return f;
	}

	/**
	 * Tries an integer parse first, then falls back to a float parse cut toward zero, so "3.7"
	 * gives 3 and "-2.9" gives -2. A null value or text that is no number gives 0.
	 */
	public int getIntValue() {
		int i = 0;
		try {
			i = Integer.parseInt(this.value);
		} catch (NumberFormatException e) {
			float f;
			try {
				f = (this.value == null ? 0 : Float.parseFloat(this.value));
			} catch (NumberFormatException e2) {
				f = 0;
			}
			i = (int) f;
		}
		return i;
	}

	public JSONObject getJson() {
		JSONObject ret = new JSONObject();

		try {
			ret.put("name", this.name);
			ret.put("value", this.value);
		} catch (Exception e) {
			// Ignore
		}

		return ret;
	}

	public String getName() {
		return this.name;
	}

	public String getValue() {
		return this.value;
	}

	public void parseJson(final String s) throws MessageException {
		if (null == s) {
			return;
		}
		String newName, newValue;

		try {
			JSONObject json = (JSONObject) new JSONTokener(s).nextValue();

			newName = json.getString("name");
			newValue = json.getString("value");
		} catch (JSONException e) {
			throw new MessageException(0, e.getMessage());
		}

		// Only save the data if everything parses ok.
		this.name = newName;
		this.value = newValue;
	}

	public void setFloatValue(float value) {
		// Stores the float in Java's string form, so 3f becomes "3.0", which getIntValue still
		// reads as 3 through its float fallback.
		this.value = "" + value;
	}

	public void setIntValue(int value) {
		this.value = "" + value;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public void setValue(final String value) {
		this.value = value;
	}

	public String toJson() {
		return this.getJson().toString();
	}

	@Override
	public String toString() {
		return this.toJson();
	}
}

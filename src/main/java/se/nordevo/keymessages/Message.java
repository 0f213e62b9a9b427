package se.nordevo.keymessages;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * A message object
 * 
 */

public class Message {

	/**
	 * The constructors turn null into an empty string, but the setters store their argument as
	 * given.
	 */
	protected String type;
	protected String name;
	protected String id;
	protected Vector<MessageParam> params;

	/**
	 * Create an empty message.
	 */
	public Message() {
		this.type = "";
		this.name = "";
		this.id = "";
		this.params = new Vector<MessageParam>();
	}

	/**
	 * Create a message with the specified type, name and ID. A null string will be treated as an
	 * empty string.
	 */
	public Message(final String type, final String name, final String id) {
		this.type = (type == null ? "" : type);
		this.name = (name == null ? "" : name);
		this.id = (id == null ? "" : id);
		this.params = new Vector<MessageParam>();
	}

	/**
	 * Add a copy of the specified parameter to the message.
	 */
	public void addParam(MessageParam param) {
		// Passing true skips the name search, so this always appends, even when a parameter with
		// that name already exists.
		this.addParam(param, true);
	}

	public String getId() {
		return this.id;
	}

	public JSONObject getJson() {
		JSONObject ret = new JSONObject();

		try {
			ret.put("type", this.type);
			ret.put("name", this.name);
			ret.put("id", this.id);
			// The "params" key is written only when there is at least one parameter; parseJson
			// accepts its absence.
			if (this.params.size() > 0) {
				JSONArray array = new JSONArray();
				for (int i = 0; i < this.params.size(); ++i) {
					array.put(this.params.elementAt(i).getJson());
				}
				ret.put("params", array);
			}
		} catch (Exception e) {
			// Ignore
		}

		return ret;
	}

	public String getName() {
		return this.name;
	}

	public Vector<MessageParam> getParameters() {
		// Returns the live vector, so changes made through it change this message.
		return this.params;
	}

	public String getType() {
		return this.type;
	}

	public void parseJson(final String s) throws MessageException {
		// A null string leaves the message unchanged and throws nothing.
		if (null == s) {
			return;
		}
		Vector<MessageParam> newParams = new Vector<MessageParam>();
		String newType, newName, newId;

		try {
			// Only JSONException becomes MessageException; a top-level value that is not an object
			// fails this cast with ClassCastException.
			JSONObject json = (JSONObject) new JSONTokener(s).nextValue();

			newType = json.getString("type");
			newName = json.getString("name");
			newId = json.getString("id");
			// "params" is left out of the JSON when there are no parameters
			JSONArray paramArray = json.optJSONArray("params");

			if (null != paramArray) {
				for (int i = 0; i < paramArray.length(); ++i) {
					// Array entries that are not objects are skipped, but an object without "name"
					// or "value" fails the whole parse.
					JSONObject param = paramArray.optJSONObject(i);
					if (null != param) {
						MessageParam newParam = new MessageParam(param.getString("name"),
								param.getString("value"));
						newParams.add(newParam);
					}
				}
			}
		} catch (JSONException e) {
			throw new MessageException(0, e.getMessage());
		}

		// Only save the data if everything parses ok.
		this.type = newType;
		this.name = newName;
		this.id = newId;
		this.params = newParams;
	}

	/**
	 * Remove the parameter with the specified name (if it exists). Comparison is case sensitive.
	 */
	public void removeParam(final String name) {
		if (null == name) {
			return;
		}
		// Only the first match is removed; later duplicates stay.
		for (int i = 0; i < this.params.size(); ++i) {
			MessageParam p = this.params.elementAt(i);
			if (p.getName().equals(name)) {
				this.params.remove(i);
				break;
			}
		}
	}

	public void setId(final String id) {
		this.id = id;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public void setType(final String type) {
		this.type = type;
	}

	public String toJson() {
		return this.getJson().toString();
	}

	@Override
	public String toString() {
		return this.toJson();
	}

	/*
	 * Add a copy of the specified parameter to the message. If the onlyIfUnique - flag is false
	 * and a parameter with the same name already exists, its value will be overridden instead.
	 */
	public void addParam(MessageParam param, boolean onlyIfUnique) {
		if (null == param) {
			return;
		}
		if (!onlyIfUnique) {
			for (int i = 0; i < this.params.size(); ++i) {
				MessageParam p = this.params.elementAt(i);
				if (p.getName().equals(param.getName())) {
					// Override the value.
					p.setValue(param.getValue());
					return;
				}
			}
		}
		// A copy is stored, so later changes to the caller's object do not reach the message.
		this.params.add(new MessageParam(param));
	}
}

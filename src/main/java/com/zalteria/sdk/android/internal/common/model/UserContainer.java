/*
 * Serializable bundle of a user's account fields: name, password, phone number, type, country ISO,
 * token and customer id. The no-arg constructor sets five fields to "" and leaves password and
 * customer id null. Only getPassword maps null to "", so the other getters can return null after
 * the full constructor or a setter receives null.
 */
package com.zalteria.sdk.android.internal.common.model;

import java.io.Serializable;

public class UserContainer implements Serializable {

	private static final long serialVersionUID = 1L;

	private String mUserName;
	private String mPassword;
	private String mPhoneNumber;
	private String mType; // business or standard
	private String mCountryISO;
	private String mUserToken;
	private String mCustomerId;

	/**
	 * Business or standard
	 */
	public static final String USER_TYPE_BUSINESS = "business";
	public static final String USER_TYPE_STANDARD = "standard";

	public UserContainer() {
		this.mUserName = "";
		this.mPhoneNumber = "";
		this.mType = "";
		this.mCountryISO = "";
		this.mUserToken = "";
	}

	/**
	 * Arguments are stored unchanged. Their order differs from the field order: password comes
	 * fifth, after countryISO.
	 */
	public UserContainer(String userName, String phoneNumber, String type,
			String countryISO, String password, String uToken, String cID) {
		this.mUserName = userName;
		this.mPhoneNumber = phoneNumber;
		this.mType = type;
		this.mCountryISO = countryISO;
		this.mUserToken = uToken;
		this.mPassword = password;
		this.mCustomerId = cID;
	}

	public String getCountryISO() {
		return mCountryISO;
	}

	public String getCustomerId() {
		return mCustomerId;
	}

    /**
     * Returns "" instead of null, so callers can test length or equality without a null check.
     */
    public String getPassword() {
        if (mPassword == null) {
            return "";
        }
        return mPassword;
    }

	public String getPhoneNumber() {
		return mPhoneNumber;
	}

	public String getType() {
		return mType;
	}

	public String getUserName() {
		return mUserName;
	}

	public String getUserToken() {
		return mUserToken;
	}

	public void setCountryISO(String iso) {
		this.mCountryISO = iso;
	}

	public void setCustomerId(String customerId) {
		this.mCustomerId = customerId;

	}

	public void setPassword(String password) {
		this.mPassword = password;

	}
    
	public void setPhoneNumber(String number) {
		this.mPhoneNumber = number;
	}
	
    public void setType(String type) {
		this.mType = type;
	}

	public void setUserName(String username) {
		this.mUserName = username;
	}

	public void setUserToken(String userToken) {
		this.mUserToken = userToken;

	}
}

package com.zalteria.sdk.android;

import android.content.res.Resources;
import android.provider.ContactsContract;

/**
 * An identifier is always associated with a contact and can be a phone number or an e-mail address.
 * A contact may have multiple identifiers.
 * 
 */
public class ZKIdentifier {
    /**
     * Numeric codes are written with getValue() and read back with valueOf(int).
     */
    public enum IdentifierType {
        UNKNOWN(0), PHONE_NUMBER(1), EMAIL(2);

        private final int id;

        private IdentifierType(int val) {
            this.id = val;
        }

        public int getValue() {
            return id;
        }

        /**
         * Overloads the built-in valueOf(String). Every code other than 1 or 2, including 0 and
         * negative numbers, maps to UNKNOWN, so it never throws.
         */
        public static IdentifierType valueOf(int k) {
            switch (k) {
                case 1:
                    return PHONE_NUMBER;
                case 2:
                    return EMAIL;
            }
            return UNKNOWN;
        }
    }

    protected long contactId;
    protected long identifierId;
    protected int labelType;
    /**
     * Defaults to UNKNOWN, so the label lookups fall back to android.R.string.untitled until a
     * type is set.
     */
    protected IdentifierType type = IdentifierType.UNKNOWN;
    protected String value;
    protected boolean isZalteria;
    protected boolean isSameReseller;

    /**
     * Returns the ID of the contact owning this IM identifier.
     * 
     * @return the ID of the contact owning this IM identifier.
     */
    public long getContactId() {
        return contactId;
    }

    /**
     * Returns the unique ID of this IM identifier.
     * 
     * @return the unique ID of this IM identifier.
     */
    public long getIdentifierId() {
        return identifierId;
    }

    /**
     * The label type of the identifier.
     * 
     * @return the label type of the identifier.
     */
    public int getLabelType() {
        return labelType;
    }

    /**
     * Returns the type string resource of this IM identifier based on the IM identifier value.
     * 
     * @return the type string resource of this IM identifier based on the IM identifier value.
     */
    public int getLabelTypeResource() {
        // labelType is read as a ContactsContract Phone or Email type code, depending on the
        // identifier type. UNKNOWN falls through to the untitled resource.
        switch (type) {
            case PHONE_NUMBER:
                return ContactsContract.CommonDataKinds.Phone.getTypeLabelResource(labelType);
            case EMAIL:
                return ContactsContract.CommonDataKinds.Email.getTypeLabelResource(labelType);
        }

        return android.R.string.untitled;
    }

    public String getLabelTypeString() {
        // Labels are resolved through ZalteriaSDK's application context, so that context must be
        // available before this is called.
        Resources res = ZalteriaSDK.getApplicationContext().getResources();

        switch (type) {
            case PHONE_NUMBER:
                return ContactsContract.CommonDataKinds.Phone.getTypeLabel(res, labelType, "").toString();

            case EMAIL:
                return ContactsContract.CommonDataKinds.Email.getTypeLabel(res, labelType, "").toString();
        }

        return res.getString(android.R.string.untitled);
    }

    /**
     * Identifier type which is either Phone Number or E-Mail ID.
     * 
     * @return the identifier type which is either Phone Number or E-Mail ID.
     */
    public IdentifierType getType() {
        return type;
    }

    /**
     * String value of the identifier.
     * 
     * @return the string representation of contact IM identifier.
     */
    public String getValue() {
        return value;
    }

    /**
     * Whether the identifier belongs to the same reseller.
     * 
     * @return {@code true} if the identifier is on the same reseller platform,
     *         otherwise {@code false}.
     */
    public boolean isSameReseller() {
        return isSameReseller;
    }

    /**
     * Whether the identifier is associated with a Zalteria user.
     * 
     * @return {@code true} if the identifier is a Zalteria user on the platform , otherwise
     *         {@code false}.
     */
    public boolean isZalteria() {
        return isZalteria;
    }

    public void setContactId(long contactUniqueId) {
        this.contactId = contactUniqueId;
    }

    public void setIdentifierId(long identifierId) {
        this.identifierId = identifierId;
    }

    public void setLabelType(int labelType) {
        this.labelType = labelType;
    }

    public void setSameReseller(boolean same) {
        isSameReseller = same;
    }

    /**
     * The int overload goes through valueOf(int), so a code it does not know becomes UNKNOWN.
     */
    public void setType(int identifierTypeCode) {
        this.type = IdentifierType.valueOf(identifierTypeCode);
    }

    public void setValue(String idValue) {
        value = idValue;
    }

    public void setZalteria(boolean isZalteria) {
        this.isZalteria = isZalteria;
    }

    public void setType(IdentifierType type) {
        this.type = type;
    }
}

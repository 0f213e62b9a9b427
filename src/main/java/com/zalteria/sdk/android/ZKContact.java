package com.zalteria.sdk.android;

/**
 * Contact holder. Subclasses may set the protected fields directly, but isSameReseller is private
 * and can only be changed through its setter.
 */
public class ZKContact {

    protected long contactId;
    protected String displayName;
    protected String lookupKey;
    protected boolean isZalteriaUser;
    private boolean isSameReseller;

    /**
     * @return Get the contact ID of this contact<br>
     */
    public long getContactId() {
        return contactId;
    }

    /**
     * @return Get the display name of this contact<br>
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * Get Lookup key of the contact
     *
     * @return lookup key
     */
    public String getLookupKey() {
        return lookupKey;
    }

    /**
     * Get whether the identifiers of this contact are from same reseller of login user
     *
     * @return boolean value
     * @deprecated
     */
    @Deprecated
    public boolean isSameReseller() {
        return isSameReseller;
    }

    /**
     * @return Get the ZalteriaUser status of this contact<br>
     */
    public boolean isZalteriaUser() {
        return isZalteriaUser;
    }

    public void setContactId(long contactId) {
        this.contactId = contactId;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setLookupKey(String lookupKey) {
        this.lookupKey = lookupKey;
    }

    public void setSameReseller(boolean isSameReseller) {
        this.isSameReseller = isSameReseller;
    }

    public void setZalteriaUser(boolean isZalteriaUser) {
        this.isZalteriaUser = isZalteriaUser;
    }

    @Override
    public String toString() {
        // Returns "" rather than null when no display name is set, so code that calls toString
        // never shows "null".
        return (null == this.displayName ? "" : this.displayName);
    }
}

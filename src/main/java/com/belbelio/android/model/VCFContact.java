/*
 * Public-field holder for one contact parsed for import: photo, name and mobile numbers.
 */
package com.belbelio.android.model;

import java.util.ArrayList;

public class VCFContact {
    public String photo;
    public String name;
    public ArrayList<String> mobileNumbers;
    public String mIsZalteriaUser;
}

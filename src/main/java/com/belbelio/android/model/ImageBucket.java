/*
 * Serializable record for one image entry; serialVersionUID is fixed at 1 across builds.
 */
package com.belbelio.android.model;

import java.io.Serializable;

public class ImageBucket implements Serializable {

    private static final long serialVersionUID = 1L;

    public int id;
    public String caption;
    public String thumbnail;
    public String data;
    public boolean enable;
}

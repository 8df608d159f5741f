/* Small working replacement for the longevitysoft plist library's text element (a plist's scalar values). */
package com.longevitysoft.android.xml.plist.domain;

public class String implements PListObject {

    private java.lang.String value;

    public java.lang.String getValue() {
        return value;
    }

    public void setValue(java.lang.String value) {
        this.value = value;
    }
}

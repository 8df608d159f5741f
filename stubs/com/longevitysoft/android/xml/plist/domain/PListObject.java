/* Small working replacement for the longevitysoft plist library's element type: what an Array holds. */
package com.longevitysoft.android.xml.plist.domain;

public interface PListObject {
}

/* Small working replacement for the longevitysoft plist library's array element. */
package com.longevitysoft.android.xml.plist.domain;

import java.util.ArrayList;

public class Array extends ArrayList<PListObject> implements PListObject {
}

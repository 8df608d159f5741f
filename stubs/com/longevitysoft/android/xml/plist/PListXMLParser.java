/*
 * Small working replacement for the longevitysoft plist library's parser (com.longevitysoft.android.xml.plist):
 * the reading of an XML plist is handed on to dd-plist, and its objects become this package's PList.
 */
package com.longevitysoft.android.xml.plist;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;
import com.longevitysoft.android.xml.plist.domain.Array;
import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.PList;
import com.longevitysoft.android.xml.plist.domain.PListObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public class PListXMLParser {

    private PListXMLHandler handler;

    public void setHandler(PListXMLHandler handler) {
        this.handler = handler;
    }

    public PListXMLHandler getHandler() {
        return handler;
    }

    /**
     * Reads the whole stream (and closes it) into the handler's PList. A stream that is no plist,
     * or a parse without a handler, throws IllegalStateException.
     */
    public void parse(InputStream in) throws IOException {
        if (handler == null) {
            throw new IllegalStateException("no handler set");
        }
        try (InputStream stream = in) {
            handler.setPlist(new PList(convert(PropertyListParser.parse(stream))));
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** array and dict keep their shape; every other value (string, integer, real, true/false, date) becomes its text. */
    private static PListObject convert(NSObject object) {
        if (object instanceof NSArray) {
            Array array = new Array();
            for (NSObject item : ((NSArray) object).getArray()) {
                array.add(convert(item));
            }
            return array;
        }
        if (object instanceof NSDictionary) {
            Dict dict = new Dict();
            for (Map.Entry<String, NSObject> entry : ((NSDictionary) object).entrySet()) {
                dict.putConfig(entry.getKey(), convert(entry.getValue()));
            }
            return dict;
        }
        // Numbers, booleans and dates all become String here, unlike the longevitysoft library,
        // which keeps Integer, Real, True, False and Date.
        com.longevitysoft.android.xml.plist.domain.String text = new com.longevitysoft.android.xml.plist.domain.String();
        text.setValue(object.toString());
        return text;
    }
}

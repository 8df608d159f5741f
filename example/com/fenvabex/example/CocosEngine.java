package com.fenvabex.example;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

import wj.utils.WJUtils;

/**
 * The Cocos game's C++ side of WJUtils' native function: records and prints each message the
 * game receives.
 */
@Implements(WJUtils.class)
public class CocosEngine {
    /** Every message received so far, as "type tag content". */
    public static final List<String> received = new ArrayList<>();

    /**
     * Robolectric runs this in place of WJUtils' native function, so no C++ library needs loading.
     */
    @Implementation
    protected static void nativeSendMessageToCpp(int type, int tag, String content) {
        // Kept for the whole run and never cleared, so later lines can see every earlier message.
        received.add(type + " " + tag + " " + content);
        System.out.println("game <- type " + type + ", tag " + tag + ": " + content);
    }
}

/*
 * Prints XmlUtils' product lookups twice: first against the bundled product list, then after
 * writing a one-product copy to files/store/productInfo.plist. It then prints DeviceTool's two
 * pairs of screen sizes, the density and the model checks. The stored copy is deleted right after
 * the second lookup.
 */
package com.fenvabex.example;

import android.app.Activity;
import android.os.Build;

import com.fenvabex.widget.tool.DeviceTool;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import wj.utils.XmlUtils;

/**
 * XmlUtils' product answers (from assets store/productInfo.plist, then from a copy stored as the
 * maker's server would store it) and DeviceTool's screen and model answers.
 */
public class XmlExample {
    public static void run(Activity activity) throws IOException {
        XmlUtils xml = XmlUtils.getInstance(activity);
        System.out.println("assets: " + xml.getIapInfoByPID("com.fenvabex.game.coins"));
        System.out.println("migu 006002: " + xml.getIapIDByMiguId("006002"));

        File stored = new File(activity.getFilesDir(), "store/productInfo.plist");
        stored.getParentFile().mkdirs();
        // The written list holds one product with the same ID as the first lookup, so the two
        // printed answers can be compared.
        Files.writeString(stored.toPath(), "<plist version=\"1.0\"><array><dict><key>productID</key>"
                + "<string>com.fenvabex.game.coins</string><key>productName</key><string>Coins</string>"
                + "<key>productDescription</key><string>120 coins</string><key>productPrice</key>"
                + "<string>¥ 6</string></dict></array></plist>");
        System.out.println("stored: " + xml.getIapInfoByPID("com.fenvabex.game.coins"));
        // Deleted so the file does not remain for later script lines, such as run
        // ProductInfoExample.
        stored.delete();

        System.out.println("screen " + DeviceTool.getScreenWidth(activity) + "x" + DeviceTool.getScreenHeight(activity)
                + " (resources " + DeviceTool.getScreenWidths(activity) + "x" + DeviceTool.getScreenHeights(activity)
                + "), density " + DeviceTool.getScreenDensity(activity) + ", model " + Build.MODEL
                + ": Fire 8.9 " + DeviceTool.isFire89() + ", KFJWI " + DeviceTool.isFireKFJWI());
    }
}

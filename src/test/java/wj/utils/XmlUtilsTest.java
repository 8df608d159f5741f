/*
 * Tests how XmlUtils reads in-app product info. By default it reads productInfo.plist from the
 * assets. A copy written to the files directory takes its place, or a copy in the external files
 * directory once UnityPlayer.currentActivity is set.
 */
package wj.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.fenvabex.GameTest;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class XmlUtilsTest extends GameTest {
    private static final String COINS = "com.fenvabex.game.coins";

    @Before
    public void newInstance() {
        // Clears the static field that holds XmlUtils' instance, so each test starts with a fresh
        // getInstance.
        ReflectionHelpers.setStaticField(XmlUtils.class, "utils", null);
    }

    /**
     * Writes a one-product plist at dir/store/productInfo.plist for COINS with the given price.
     * mkdirs creates the store folder first.
     */
    private static void store(File dir, String price) throws IOException {
        File file = new File(dir, "store/productInfo.plist");
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), "<plist version=\"1.0\"><array><dict><key>productID</key><string>" + COINS
                + "</string><key>productName</key><string>Coins</string><key>productDescription</key>"
                + "<string>120 coins</string><key>productPrice</key><string>" + price + "</string></dict></array></plist>");
    }

    @Test
    public void productInfoFromAssetsWithoutThePriceSign() {
        startGame();
        XmlUtils.IapInfo info = XmlUtils.getInstance(activity).getIapInfoByPID(COINS);
        assertEquals("Coins", info.getProductName());
        assertEquals("100 coins", info.getProductDescription());
        assertEquals("0.99", info.getProductPrice());
        assertNull(XmlUtils.getInstance(activity).getIapInfoByPID("com.fenvabex.game.unknown"));
    }

    @Test
    public void aStoredCopyComesFirstWhereTheGameKeepsIt() throws IOException {
        startGame();
        store(activity.getFilesDir(), "¥ 6");
        // The stored price "¥ 6" is read as "6", which is below the asset's 0.99 in the first
        // test. This shows the stored copy was read and that the yen sign and its space are
        // dropped.
        assertEquals("6", XmlUtils.getInstance(activity).getIapInfoByPID(COINS).getProductPrice());

        // A Unity game keeps it in external storage; a sign other than ¥ or $ stays.
        UnityPlayer.currentActivity = activity;
        store(activity.getExternalFilesDir(null), "€1");
        assertEquals("€1", XmlUtils.getInstance(activity).getIapInfoByPID(COINS).getProductPrice());
    }

    @Test
    public void miguIdGivesTheProductIdFromAssetsOnly() throws IOException {
        startGame();
        store(activity.getFilesDir(), "$1");
        // The stored copy with COINS does not change this lookup: 006002 still gives the noads
        // product from the assets.
        assertEquals("com.fenvabex.game.noads", XmlUtils.getInstance(activity).getIapIDByMiguId("006002"));
        assertNull(XmlUtils.getInstance(activity).getIapIDByMiguId("009999"));
    }
}

/*
 * Looks up in-app product entries in a plist whose root is an array of dictionaries, matching on
 * the productID or productMiguID key. A single lazily created instance holds the application
 * context, and each lookup parses the plist again from scratch without caching. getIapInfoByPID
 * prefers a copy of the plist in app storage and otherwise reads the bundled asset, while
 * getIapIDByMiguId reads only the asset. A match found by product ID is copied into an IapInfo.
 */
package wj.utils;

import android.content.Context;

import com.fenvabex.utils.GameUtils;
import com.fenvabex.utils.LogUtils;
import com.longevitysoft.android.xml.plist.PListXMLHandler;
import com.longevitysoft.android.xml.plist.PListXMLParser;
import com.longevitysoft.android.xml.plist.domain.Array;
import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.PList;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class XmlUtils {

    /**
     * The same relative path "store/productInfo.plist" is used both inside the assets and under
     * the app's files directory.
     */
    private static final String IAP_FOLDER_PATH = "store";

    private static final String IAP_FILE_NAME = "productInfo.plist";

    private Context mContext;

    /**
     * Created on the first getInstance call and reused after that, so it is shared by every caller
     * in the process.
     */
    private static XmlUtils utils;

    private static final String HUAWEI_IAP_SYNC_SERVER = "https://iap.sample-studio.example/huawei";

    private XmlUtils(Context c) {
        // Keeping the application context rather than the caller's context stops the long-lived
        // singleton from holding on to an Activity.
        mContext = c.getApplicationContext();
    }

    /**
     * Once the instance exists, the Context passed on later calls is ignored.
     */
    public static XmlUtils getInstance(Context c) {
        if (utils == null) {
            utils = new XmlUtils(c);
        }
        return utils;
    }

    /**
     * 根据咪咕 id 获取pid
     *
     * @param miguId 支付Id
     * @return pid
     */
    public String getIapIDByMiguId(String miguId) {
        // Any exception is logged and turns into a null result, for example a ClassCastException
        // when the root is not an array or a NullPointerException when miguId is null.
        try {
            PListXMLParser parser = new PListXMLParser();
            parser.setHandler(new PListXMLHandler());
            parser.parse(mContext.getAssets().open(IAP_FOLDER_PATH + "/" + IAP_FILE_NAME));
            PListXMLHandler xmlHandler = ((PListXMLHandler) parser.getHandler());
            PList plist = xmlHandler.getPlist();
            Array pList = (Array) plist.getRootElement();
            // Linear scan where the first matching entry wins, so later entries with the same
            // productMiguID are never returned.
            for (int i = 0, j = pList.size(); i < j; i++) {
                Dict product = (Dict) pList.get(i);
                String productMiguId = product.getConfiguration("productMiguID").getValue();
                // Calling equals on the argument means an entry whose value is null simply fails
                // to match.
                if (miguId.equals(productMiguId)) return product.getConfiguration("productID").getValue();
            }
        } catch (Exception e) {
            WJLog.LOGD("读取支付价格信息失败：" + e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Only IOException is caught here, so a cast failure or a null targetPId propagates to the
     * caller; null is returned when no entry has the given productID.
     */
    public IapInfo getIapInfoByPID(String targetPId) {
        PListXMLParser parser = new PListXMLParser();
        parser.setHandler(new PListXMLHandler());
        String path ;
        // Unity games keep the plist under the external files directory, and other games keep it
        // under the internal files directory.
        if (GameUtils.isUnityGame()) {
            path = mContext.getExternalFilesDir(null).getAbsolutePath() + "/" + IAP_FOLDER_PATH + "/" + IAP_FILE_NAME;
        } else {
            path = mContext.getFilesDir().getAbsolutePath() + "/" + IAP_FOLDER_PATH + "/" + IAP_FILE_NAME;
        }
        File orgFile = new File(path);
        try {
            // A copy in storage takes precedence over the bundled asset, so replacing that file
            // changes prices without a new build.
            if (orgFile.exists()) {
                parser.parse(new FileInputStream(orgFile));
            } else {
                parser.parse(mContext.getAssets().open(IAP_FOLDER_PATH + "/" + IAP_FILE_NAME));
            }
            PListXMLHandler xmlHandler = (PListXMLHandler) parser.getHandler();
            PList plist = xmlHandler.getPlist();
            Array pList = (Array) plist.getRootElement();
            // Allocated before the scan but returned only after a match has filled it in.
            IapInfo info = new IapInfo();
            for (int i = 0, j = pList.size(); i < j; i++) {
                Dict product = (Dict) pList.get(i);
                String productId = product.getConfiguration("productID").getValue();
                if (targetPId.equals(productId)) {
                    String productDesc = product.getConfiguration("productDescription").getValue();
                    String productPrice = product.getConfiguration("productPrice").getValue();
                    // Both the full-width and half-width yen signs and the dollar sign are
                    // stripped along with surrounding spaces, e.g. "¥ 6" becomes "6" and "$0.99"
                    // becomes "0.99"; any other prefix is left unchanged.
                    if (productPrice.startsWith("￥") || productPrice.startsWith("¥")) {
                        productPrice = productPrice.substring(1).trim();
                    } else if (productPrice.startsWith("$")) {
                        productPrice = productPrice.substring(1).trim();
                    }
                    String productName = product.getConfiguration("productName").getValue();
                    info.setProductID(productId);
                    info.setProductName(productName);
                    info.setProductDescription(productDesc);
                    info.setProductPrice(productPrice);
                    return info;
                }
            }
        } catch (IOException e) {
            LogUtils.E("读取支付价格信息失败...");
            e.printStackTrace();
        }
        return null;
    }


    /**
     * getIapInfoByPID fills only the name, ID, description and price, so purchased stays 0 and the
     * two other ID fields stay null unless set elsewhere.
     */
    public static class IapInfo {

        private String productName;

        private int purchased;

        private String productID;

        private String productDescription;

        private String productPrice;

        private String productMiguId;

        private String productTelecomUnId;

        public String getProductDescription() {
            return productDescription;
        }

        public String getProductID() {
            return productID;
        }

        public String getProductMiguId() {
            return productMiguId;
        }

        public String getProductName() {
            return productName;
        }

        public String getProductPrice() {
            return productPrice;
        }

        public String getProductTelecomUnId() {
            return productTelecomUnId;
        }

        public int getPurchased() {
            return purchased;
        }

        public void setProductDescription(String productDescription) {
            this.productDescription = productDescription;
        }

        public void setProductID(String productID) {
            this.productID = productID;
        }

        public void setProductMiguId(String productMiguId) {
            this.productMiguId = productMiguId;
        }

        public void setProductName(String productName) {
            this.productName = productName;
        }

        public void setProductPrice(String productPrice) {
            this.productPrice = productPrice;
        }

        public void setProductTelecomUnId(String productTelecomUnId) {
            this.productTelecomUnId = productTelecomUnId;
        }

        public void setPurchased(int purchased) {
            this.purchased = purchased;
        }

        @Override
        public String toString() {
            // Lists all seven fields, including the unset ones, for logging.
            return "IapInfo{" +
                    "productName='" + productName + '\'' +
                    ", purchased=" + purchased +
                    ", productID='" + productID + '\'' +
                    ", productDescription='" + productDescription + '\'' +
                    ", productPrice='" + productPrice + '\'' +
                    ", productMiguId='" + productMiguId + '\'' +
                    ", productTelecomUnId='" + productTelecomUnId + '\'' +
                    '}';
        }
    }
}

/*
 * Stand-in for the billing SDK (mm.purchasesdk), which can't be had here. It has
 * only the members the code calls. It charges nobody: every order is answered unpaid (code 401,
 * neither of the SDK's paid codes 102 and 104) unless a test has called payForTest(true).
 */
package mm.purchasesdk;

import android.content.Context;

import java.util.HashMap;
import java.util.UUID;

public class Purchase {

    private static final int INIT_OK = 100;
    private static final int ORDER_OK = 102;
    private static final int NOT_PAID = 401;

    private static Purchase instance;
    private static boolean pays = false;

    private Purchase() {
    }

    public static synchronized Purchase getInstance() {
        if (instance == null) {
            instance = new Purchase();
        }
        return instance;
    }

    /** Tests only: whether the orders after this call are answered paid. */
    public static void payForTest(boolean paid) {
        pays = paid;
    }

    /** The stand-in charges nobody, so it has no use for the app's id and key. */
    public void setAppInfo(String appId, String appKey) {
    }

    /** Answers listener.onInitFinish, at once. */
    public void init(Context context, OnPurchaseListener listener) {
        listener.onInitFinish(INIT_OK);
    }

    /**
     * Answers listener.onBillingFinish, at once, with a map holding "Paycode" = payCode and
     * "TradeID" = a new trade id.
     */
    public void order(Context context, String payCode, int count, String userData,
            boolean nextReOrder, OnPurchaseListener listener) {
        HashMap<String, String> result = new HashMap<String, String>();
        result.put("Paycode", payCode);
        result.put("TradeID", UUID.randomUUID().toString().replace("-", "").toUpperCase());
        listener.onBillingFinish(pays ? ORDER_OK : NOT_PAID, result);
    }
}

/*
 * Implements the sign flow for a wallet app. launch builds an https deep link carrying the encoded
 * request data, merchant name and goods name, pins the intent to the wallet package and starts it
 * for a result. parseResult then digs responseData out of the returned extras, however deeply they
 * are nested. querySign makes no network call.
 */
package calnerel;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.CalneRelResponse;
import com.miui.dalmedor.ui.ProgressFragment;
import com.miui.tsmclient.util.AppUtils;
import com.miui.dalmedor.util.ViewUtils;

public class MipayCalneRelTool implements CalneRelTool {

    // searches the bundle and its nested bundles for the "responseData" entry
    private String findResponseData(Bundle data) {
        if (data == null) {
            return null;
        }
        String responseData = null;
        // Searches depth-first in keySet order, and the first match wins. A value under
        // responseData that is itself a Bundle is searched, not returned; for example {a:
        // {responseData: x}} yields x.
        for (String key : data.keySet()) {
            Object object = data.get(key);
            if (object instanceof Bundle) {
                String childResult = findResponseData((Bundle) object);
                if (childResult != null) {
                    responseData = childResult;
                    break;
                }
            } else if ("responseData".equals(key)) {
                responseData = (String) object;
                break;
            }
        }
        return responseData;
    }

    @Override
    public void querySign(Context context, String cardType, String orderNo, CalneRelCallback callback) {
        if (callback != null) {
            // Answers synchronously with success and "SIGNED", so the selector moves straight to
            // deduction.
            CalneRelResponse response = new CalneRelResponse(new CalneRelResponse.CalneRelResponseInfo("SIGNED"));
            response.setErrorCode(0);
            callback.onSignResult(response);
        }
    }

    @Override
    public void launch(ProgressFragment fragment, Bundle data) {
        FragmentActivity activity = fragment.getActivity();
        if (activity == null) {
            return;
        }
        if (!AppUtils.isPackageInstalled(activity, "com.mipay.wallet")) {
            ViewUtils.showToastFromResource(activity, R.string.auto_recharge_setting_wallet_uninstall);
            return;
        }
        Intent payIntent = new Intent("android.intent.action.VIEW");
        // Pinning the package keeps any other app that handles https links from receiving the
        // request.
        payIntent.setPackage("com.mipay.wallet");
        // Without data, the intent carries only the action and package, with no URI.
        if (data != null) {
            // Each value is URI-encoded, so characters such as & or = inside it cannot split the
            // query string.
            payIntent.setData(Uri.parse(String.format("https://app.mipay.com/?id=mipay.partnerAutoPay&requestData=%1$s&merchantName=%2$s&goodsName=%3$s",
                    Uri.encode(data.getString("encodeRequestData")), Uri.encode(data.getString("encodeMerchantName")),
                    Uri.encode(data.getString("encodeGoodsName")))));
        }
        fragment.startForResult(payIntent, 1000);
    }

    @Override
    public Bundle parseResult(Context context, Bundle result) {
        Bundle queryResult = new Bundle();
        String json = findResponseData(result);
        // A bundle is always returned, holding null when nothing matched, so the selector's null
        // check never trips for this tool.
        queryResult.putString("responseData", json);
        return queryResult;
    }

    @Override
    public boolean isRequestCodeValid(int requestCode) {
        // -1 is Activity.RESULT_OK, so a cancelled or any other result skips the sign query.
        return -1 == requestCode;
    }
}

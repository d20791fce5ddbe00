/*
 * Payment response that also carries a broadcast message id. The intent constructor relies on the
 * base class's parsing and leaves messageId null. The bundle constructor fills the message id and
 * every payment field from the bundle's snake_case keys.
 */
package plugin.obbelia;

import android.content.Intent;
import android.os.Bundle;

import com.obbelia.android.PaymentResponse;

class ObbeliaPaymentResponse extends PaymentResponse {

    protected String messageId;
    
    ObbeliaPaymentResponse(Intent intent) {
        super(intent);
    }

    /**
     * Missing string keys give null, and a missing billing_status gives 0, following the Bundle
     * getter defaults.
     */
    ObbeliaPaymentResponse(Bundle extras){
        super();
        this.messageId = extras.getString("message_id");
        super.setBillingStatus(extras.getInt("billing_status"));
        super.setCreditAmount(extras.getString("credit_amount"));
        super.setCreditName(extras.getString("credit_name"));
        super.setPaymentCode(extras.getString("payment_code"));
        super.setPriceAmount(extras.getString("price_amount"));
        super.setPriceCurrency(extras.getString("price_currency"));
        super.setProductName(extras.getString("product_name"));
        super.setServiceId(extras.getString("service_id"));
        super.setSku(extras.getString("sku"));
        super.setUserId(extras.getString("user_id"));
    }

    /**
     * @return the messageId
     */
    public String getBroadcastMessageId() {
        return messageId;
    }

}

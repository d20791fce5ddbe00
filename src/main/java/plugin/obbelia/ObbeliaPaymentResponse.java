package plugin.obbelia;

import android.content.Intent;
import android.os.Bundle;

import com.obbelia.android.PaymentResponse;

class ObbeliaPaymentResponse extends PaymentResponse {

    /**
     * Set only by the Bundle constructor, so responses built from an Intent return null here.
     */
    protected String messageId;
    
    final S3ELoader loader;
    
    ObbeliaPaymentResponse(S3ELoader loader, Intent intent) {
        super(intent);
        this.loader = loader;
    }

    ObbeliaPaymentResponse(S3ELoader loader, Bundle extras){
        super();
        this.loader = loader;
        // A missing string key yields null and a missing billing status yields 0, as with any
        // Bundle lookup.
        this.messageId = extras.getString("message_id");
        super.a(extras.getInt("billing_status"));
        super.f(extras.getString("credit_amount"));
        super.e(extras.getString("credit_name"));
        super.b(extras.getString("payment_code"));
        super.h(extras.getString("price_amount"));
        super.g(extras.getString("price_currency"));
        super.a(extras.getString("product_name"));
        super.d(extras.getString("service_id"));
        super.i(extras.getString("sku"));
        super.c(extras.getString("user_id"));
    }

    /**
     * @return the messageId
     */
    public String getMessageId2() {
        return messageId;
    }

}

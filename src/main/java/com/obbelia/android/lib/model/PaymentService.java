/*
 * Holds one payment service's configuration (ids, texts, prices, credit and offer settings, an
 * optional CCB action and a queue of DCB actions) and carries it through a Bundle. The Bundle
 * constructor reads the keys toBundle writes, rebuilding nested actions through ActionFactory and
 * each offer through Offer's Bundle constructor. validate checks the fields a payment needs, and
 * getPaymentMode picks the mode from whether a CCB action is set. toBundle drains the DCB queue
 * while writing it, so afterwards the service holds no DCB actions.
 */
package com.obbelia.android.lib.model;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.obbelia.android.DebugLog;
import com.obbelia.android.ObbeliaException;
import com.obbelia.android.TriggerAction;

import java.util.ArrayList;
import java.util.LinkedList;

public class PaymentService {
    
    /**
     * serviceId and appId must be non-empty for validate to pass, unless offersUrl is set.
     */
    private String serviceId, appId, serviceName;

    private String supportWebsite, supportEmail, supportPhone, englishInfo;

    private String localInfo, englishLegal, localLegal;

    private String footer, footerLinkText, footerLinkUrl, alternativeFlow;

    public boolean isEnablePendingText() {
        return enablePendingText;
    }

    public void setEnablePendingText(boolean enablePendingText) {
        this.enablePendingText = enablePendingText;
    }

    private String confirmationText, confirmationHtml;

    /**
     * enablePendingText starts false here, but the Bundle constructor defaults it to true when
     * "ENABLE_PENDING_TEXT" is absent, so the two constructors differ on it.
     */
    private boolean showHistory, skipPaymentDialog, virtualCreditSales, enablePendingText;

    /**
     * Raw list whose elements getPrice casts to PaymentDetails; it is written and read as one
     * Serializable value under "PRICES".
     */
    private ArrayList prices;

    /**
     * When set, getPaymentMode reports 4 whatever dcbMode holds.
     */
    private Action ccbAction;

    private Action dcbCancel;

    /**
     * FIFO queue: addDcbAction appends and pollDcbAction removes from the head.
     */
    private LinkedList dcbActions;

    /**
     * 0 unless set; a value of 1 makes validate demand at least one DCB action.
     */
    private int dcbMode = 0;

    /**
     * Gates getCcbEncKey, which hands out the key only while this is true.
     */
    private boolean ccbEncEnabled;

    private String ccbEncKey;
    
    private String vat;

    private String offersUrl;

    private String offersError;

    private String offersDescription;

    /**
     * Null after the two-argument constructor; a non-null bundle always yields an array, empty
     * when no offer count is stored.
     */
    private Offer[] offers;

    private TriggerAction offerTrigger;

    private String creditName;

    private String cmccUrl, cmccServiceId, cmccAppTitle, cmccCompanyTitle;

    /**
     * In seconds; the Bundle constructor falls back to the same 180 when "TIMEOUT" is absent.
     */
    private long timeout = 180;

    private String englishPending, localPending;

    /**
     * Starts with empty price and DCB lists, so validate's price check fails until addPrice is
     * called or offersUrl is set.
     */
    public PaymentService(String serviceId, String appId) {
        super();

        this.serviceId = serviceId;
        this.appId = appId;

        prices = new ArrayList();
        dcbActions = new LinkedList();
    }

    /**
     * With a null bundle only the two empty lists are set and every other field keeps its default,
     * so serviceId and appId stay null.
     */
    public PaymentService(Context c, Bundle b) {
        super();

        prices = new ArrayList();
        dcbActions = new LinkedList();

        if (b != null) {
            serviceId = b.getString("SERVICEID");
            appId = b.getString("APPID");
            serviceName = b.getString("NAME");
            showHistory = b.getBoolean("SHOW_HISTORY", false);
            skipPaymentDialog = b.getBoolean("SKIP_PAYMENT_DIALOG", false);
            virtualCreditSales = b.getBoolean("VIRTUAL_CREDIT_SALES", false);
            vat = b.getString("VAT");
            timeout = b.getLong("TIMEOUT", 180);

            setCreditName(b.getString("CREDIT_NAME"));

            supportWebsite = b.getString("SUPPORTWEBSITE");
            supportEmail = b.getString("SUPPORTEMAIL");
            supportPhone = b.getString("SUPPORTPHONE");
            englishInfo = b.getString("ENGLISHINFO");
            localInfo = b.getString("LOCALINFO");
            englishLegal = b.getString("ENGLISHLEGAL");
            localLegal = b.getString("LOCALLEGAL");
            englishPending = b.getString("ENGLISHPENDING");
            localPending = b.getString("LOCALPENDING");
            footer = b.getString("FOOTER");
            footerLinkText = b.getString("FOOTER_LINK_TEXT");
            footerLinkUrl = b.getString("FOOTER_LINK_URL");
            alternativeFlow = b.getString("ALTERNATIVE_FLOW");

            enablePendingText = b.getBoolean("ENABLE_PENDING_TEXT", true);

            confirmationText = b.getString("KEY_CONFIRMATION_TEXT");
            confirmationHtml = b.getString("KEY_CONFIRMATION_HTML");

            // Replaces the empty list created above with the stored one.
            prices = (ArrayList) b.getSerializable("PRICES");

            offersError = b.getString("KEY_OFFERS_ERROR");
            offersDescription = b.getString("KEY_OFFERS_DESCRIPTION");
            offersUrl = b.getString("KEY_OFFERS_URL");
            // Built through ActionFactory with this service and cast to TriggerAction;
            // OfferPaymentThread later takes its first reaction.
            Bundle offerTriggerBundle = b.getBundle("KEY_OFFER_TRIGGER");
            if (offerTriggerBundle != null) {
                offerTrigger = (TriggerAction) ActionFactory.createAction(c, this,
                        offerTriggerBundle);
            }

            // No stored CCB action leaves ccbAction null, so getPaymentMode falls back to dcbMode.
            Bundle ccbBundle = b.getBundle("KEY_CCB_ACTION");

            if (ccbBundle != null) {
                ccbAction = ActionFactory.createAction(c, this, ccbBundle);
                if (ccbAction != null) {
                    DebugLog.logDebug("Setting " + ccbAction.getName()
                            + " to ccbAction");
                } else {
                    DebugLog.logDebug("Trying to deserialize CCB action but it is null");
                }
            } else {
                ccbAction = null;
            }
            ccbEncEnabled = b.getBoolean("KEY_CCB_ENC_ENABLED", false);
            ccbEncKey = b.getString("KEY_CCB_ENC_KEY");

            cmccServiceId = b.getString("KEY_CMCC_SERVICEID");
            cmccUrl = b.getString("KEY_CMCC_URL");
            cmccAppTitle = b.getString("KEY_CMCC_APP_TITLE");
            cmccCompanyTitle = b.getString("KEY_CMCC_COMPANY_TITLE");

            // A missing count reads as 0 and gives an empty array; e.g. a count of 2 reads
            // "KEY_OFFER_PREFIX0" and "KEY_OFFER_PREFIX1".
            Offer[] offers = new Offer[b.getInt("KEY_OFFER_COUNT")];
            for (int i = 0; i < offers.length; i++) {
                offers[i] = new Offer(b.getBundle("KEY_OFFER_PREFIX" + i));
            }
            this.offers = offers;

            // "PRICE_COUNT" holds the number of DCB actions toBundle wrote, e.g. 3 means "DCB_0"
            // to "DCB_2".
            int count = b.getInt("PRICE_COUNT", 0);

            Bundle dcbCancelBundle = b.getBundle("DCB_CANCEL");
            if (dcbCancelBundle != null) {
                setDcbCancel(ActionFactory.createAction(c, this, dcbCancelBundle));
            }

            DebugLog.logDebug("ObbeliaService reading " + count + " DCB actions");
            for (int i = 0; i < count; i++) {
                Action action = ActionFactory.createAction(c, this,
                        b.getBundle("DCB_" + i));
                // Actions the factory returns as null are skipped, so the queue may end up with
                // fewer than count entries.
                if (action != null) {
                    DebugLog.logDebug("Adding " + action.getName()
                            + " to dcbActions");
                    dcbActions.add(action);
                } else {
                    DebugLog.logDebug("Trying to deserialize DCB action but it is null");
                }
            }
            DebugLog.logDebug("DcbActions count: " + getDcbActionCount());

            dcbMode = b.getInt("IS_DCB", 0);
        }
    }
    
    /**
     * validates service data, throws exception on error
     */    
    public void validate() throws ObbeliaException {
    	if (offersUrl != null) {
    		return;
    	}
    	
    	if (TextUtils.isEmpty(serviceId)) {
    		throw new ObbeliaException(true, 
    			-4,
    			"Service validation error: service field id is empty");
    	}
    	
    	if (TextUtils.isEmpty(appId)) {
    		throw new ObbeliaException(true, 
        			-4,
        			"Service validation error: service field appId is empty");
    	}

    	// An empty price list fails here.
    	if (prices.isEmpty() && TextUtils.isEmpty(offersUrl)) {
    		throw new ObbeliaException(true, 
        			-4,
        			"Service validation error: service price list is empty");
    	} 
    	
    	// Only dcbMode 1 requires DCB actions; any other mode passes with an empty queue.
    	if (dcbMode == 1) {
    		if (dcbActions.isEmpty()) {
    			throw new ObbeliaException(true, 
            			-4,
            			"Service validation error: if dcb active, service dcb actions can't be empty");
    		}
    	}
    }

    public String getAlternativeFlow() {
        return alternativeFlow;
    }

    public void setAlternativeFlow(String alternativeFlow) {
        this.alternativeFlow = alternativeFlow;
    }

    public boolean isShowHistory() {
        return showHistory;
    }

    public void setShowHistory(boolean showHistory) {
        this.showHistory = showHistory;
    }

    public boolean isSkipPaymentDialog() {
        return skipPaymentDialog;
    }

    public void setSkipPaymentDialog(boolean skipPaymentDialog) {
        this.skipPaymentDialog = skipPaymentDialog;
    }

    public String getServiceId() {
        return serviceId;
    }

    public String getAppId() {
        return appId;
    }

    public String getServiceName() {
        return serviceName;
    }

    public boolean isVirtualCreditSales() {
        return virtualCreditSales;
    }

    public void setVirtualCreditSales(boolean virtualCreditSales) {
        this.virtualCreditSales = virtualCreditSales;
    }

    public void setSupportWebsite(String supportWebsite) {
        this.supportWebsite = supportWebsite;
    }

    public void setSupportEmail(String supportEmail) {
        this.supportEmail = supportEmail;
    }

    public void setSupportPhone(String supportPhone) {
        this.supportPhone = supportPhone;
    }

    public String getEnglishInfo() {
        return englishInfo;
    }

    public void setEnglishInfo(String englishInfo) {
        this.englishInfo = englishInfo;
    }

    public String getLocalInfo() {
        return localInfo;
    }

    public void setLocalInfo(String localInfo) {
        this.localInfo = localInfo;
    }

    public String getEnglishLegal() {
        return englishLegal;
    }

    public void setEnglishLegal(String englishLegal) {
        this.englishLegal = englishLegal;
    }

    public String getLocalLegal() {
        return localLegal;
    }

    public void setLocalLegal(String localLegal) {
        this.localLegal = localLegal;
    }

    public int getPriceCount() {
        return prices.size();
    }

    public void addPrice(PaymentDetails price) {
        prices.add(price);
    }

    /**
     * Positions run from 0 to getPriceCount() - 1; ArrayList.get throws IndexOutOfBoundsException
     * outside that range.
     */
    public PaymentDetails getPrice(int position) {
        return (PaymentDetails) prices.get(position);
    }

    public Action getCcbAction() {
        return ccbAction;
    }

    public void setCcbAction(Action action) {
        ccbAction = action;
    }

    /**
     * Returns null while encryption is disabled, even when a key is stored.
     */
    public String getCcbEncKey() {
        return (ccbEncEnabled ? ccbEncKey : null);
    }

    public void setCcbEncEnabled(boolean enabled) {
        ccbEncEnabled = enabled;
    }

    public void setCcbEncKey(String key) {
        ccbEncKey = key;
    }

    public int getDcbActionCount() {
        return dcbActions.size();
    }

    public void addDcbAction(Action action) {
        dcbActions.add(action);
    }

    /**
     * Removes and returns the head; LinkedList.poll gives null once the queue is empty.
     */
    public Action pollDcbAction() {
        return (Action) dcbActions.poll();
    }

    public void setDcbMode(int mode) {
        dcbMode = mode;
    }

    /**
     * e.g. a CCB action with dcbMode 1 gives 4, no CCB action with dcbMode 1 gives 1, and neither
     * set gives 0.
     */
    public int getPaymentMode() {
        return (ccbAction != null ? 4
                : dcbMode);
    }

    public String getVat() {
        return vat;
    }

    public void setVat(String vat) {
        this.vat = vat;
    }

    public String getConfirmationText() {
        return confirmationText;
    }

    public void setConfirmationText(String confirmationText) {
        this.confirmationText = confirmationText;
    }

    /**
     * Writes every key the Bundle constructor reads; null strings are stored as null and read back
     * as null.
     */
    public Bundle toBundle() {
        Bundle b = new Bundle();
        b.putString("SERVICEID", serviceId);
        b.putString("APPID", appId);
        b.putString("NAME", serviceName);
        b.putBoolean("SHOW_HISTORY", showHistory);
        b.putBoolean("SKIP_PAYMENT_DIALOG", skipPaymentDialog);
        b.putBoolean("VIRTUAL_CREDIT_SALES", virtualCreditSales);
        b.putString("VAT", vat);
        b.putString("CREDIT_NAME", creditName);
        b.putLong("TIMEOUT", timeout);
        b.putString("SUPPORTWEBSITE", supportWebsite);
        b.putString("SUPPORTEMAIL", supportEmail);
        b.putString("SUPPORTPHONE", supportPhone);
        b.putString("ENGLISHINFO", englishInfo);
        b.putString("LOCALINFO", localInfo);
        b.putString("ENGLISHLEGAL", englishLegal);
        b.putString("LOCALLEGAL", localLegal);
        b.putString("ENGLISHPENDING", englishPending);
        b.putString("LOCALPENDING", localPending);
        b.putString("FOOTER", footer);
        b.putString("FOOTER_LINK_TEXT", footerLinkText);
        b.putString("FOOTER_LINK_URL", footerLinkUrl);
        b.putString("ALTERNATIVE_FLOW", alternativeFlow);
        b.putBoolean("ENABLE_PENDING_TEXT", enablePendingText);

        b.putString("KEY_CONFIRMATION_TEXT", confirmationText);
        b.putString("KEY_CONFIRMATION_HTML", confirmationHtml);

        b.putSerializable("PRICES", prices);

        b.putBoolean("KEY_CCB_ENC_ENABLED", ccbEncEnabled);
        // Written even while disabled, so a round trip keeps the key and the flag separately.
        b.putString("KEY_CCB_ENC_KEY", ccbEncKey);
        if (ccbAction != null) {
            DebugLog.logDebug("ObbeliaService persisting the CCB action");
            b.putBundle("KEY_CCB_ACTION", ccbAction.toBundle());
        }

        b.putString("KEY_CMCC_SERVICEID", cmccServiceId);
        b.putString("KEY_CMCC_URL", cmccUrl);
        b.putString("KEY_CMCC_APP_TITLE", cmccAppTitle);
        b.putString("KEY_CMCC_COMPANY_TITLE", cmccCompanyTitle);

        b.putString("KEY_OFFERS_ERROR", offersError);
        b.putString("KEY_OFFERS_DESCRIPTION", offersDescription);
        b.putString("KEY_OFFERS_URL", offersUrl);

        if (dcbCancel != null) {
            b.putBundle("DCB_CANCEL", dcbCancel.toBundle());
        }

        // The offer trigger and the offers are written only when offers is non-null, so a trigger
        // on a service without an offers array is not carried over.
        if (offers != null) {
            b.putInt("KEY_OFFER_COUNT", offers.length);
            if (offerTrigger != null) {
                b.putBundle("KEY_OFFER_TRIGGER", offerTrigger.toBundle());
            }
            for (int i = 0; i < offers.length; i++) {
                b.putBundle("KEY_OFFER_PREFIX" + i, offers[i].toBundle());
            }
        }

        b.putInt("IS_DCB", dcbMode);
        // The count is taken before the queue is drained below; once drained, a later toBundle
        // call on this service writes 0 here and no DCB bundles.
        b.putInt("PRICE_COUNT", getDcbActionCount());
        DebugLog.logDebug("ObbeliaService persisting " + getDcbActionCount()
                + " DCB actions");
        int i = 0;
        // polling empties the queue of DCB actions while they are written out
        while (getDcbActionCount() > 0) {
            Action action = pollDcbAction();
            b.putBundle("DCB_" + i, action.toBundle());
            i++;
        }
        return b;
    }

    public String getOffersUrl() {
        return offersUrl;
    }

    public void setOffersUrl(String offersUrl) {
        this.offersUrl = offersUrl;
    }

    /**
     * With prices emptied, validate fails unless offersUrl is set.
     */
    public void clearPrices() {
        prices.clear();
    }

    @Override
    public String toString() {
        return null;
    }

    public void setOffers(Offer[] offers) {
        this.offers = offers;
    }

    public Offer[] getOffers() {
        return offers;
    }

    public void setOfferTrigger(TriggerAction offerTrigger) {
        this.offerTrigger = offerTrigger;
    }

    public TriggerAction getOfferTrigger() {
        return offerTrigger;
    }

    public void setOffersDescription(String offersDescription) {
        this.offersDescription = offersDescription;
    }

    public String getOffersDescription() {
        return offersDescription;
    }

    public void setOffersError(String offersError) {
        this.offersError = offersError;
    }

    public String getOffersError() {
        return offersError;
    }

    public void setCreditName(String creditName) {
        this.creditName = creditName;
    }

    public String getCreditName() {
        return creditName;
    }

    public void setCmccServiceId(String cmccServiceId) {
        this.cmccServiceId = cmccServiceId;
    }

    public void setCmccUrl(String cmccUrl) {
        this.cmccUrl = cmccUrl;
    }

    public void setCmccAppTitle(String cmccAppTitle) {
        this.cmccAppTitle = cmccAppTitle;
    }

    public String getCmccAppTitle() {
        return cmccAppTitle;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public long getTimeout() {
        return timeout;
    }

    public void setEnglishPending(String englishPending) {
        this.englishPending = englishPending;
    }

    public String getEnglishPending() {
        return englishPending;
    }

    public void setLocalPending(String localPending) {
        this.localPending = localPending;
    }

    public String getLocalPending() {
        return localPending;
    }

    public void setDcbCancel(Action action) {
        this.dcbCancel = action;
    }

    public Action getDcbCancel() {
        return dcbCancel;
    }

    public void setConfirmationHtml(String confirmationHtml) {
        this.confirmationHtml = confirmationHtml;
    }

    public String getConfirmationHtml() {
        return confirmationHtml;
    }

    public String getFooterLinkText() {
        return footerLinkText;
    }

    public void setFooterLinkText(String footerLinkText) {
        this.footerLinkText = footerLinkText;
    }

    public String getFooterLinkUrl() {
        return footerLinkUrl;
    }

    public void setFooterLinkUrl(String footerLinkUrl) {
        this.footerLinkUrl = footerLinkUrl;
    }

    public void setFooter(String footer) {
        this.footer = footer;
    }

    public String getFooter() {
        return footer;
    }

    public void setCmccCompanyTitle(String cmccCompanyTitle) {
        this.cmccCompanyTitle = cmccCompanyTitle;
    }

    public String getCmccCompanyTitle() {
        return cmccCompanyTitle;
    }

}

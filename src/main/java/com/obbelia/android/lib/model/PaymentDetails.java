/*
 * Serializable holder for one price point of a payment service: price, shortcode and keyword,
 * credit figures, message texts, and the opt-in, confirmation and failure patterns. Nearly every
 * member is a plain accessor. The only logic is in getCreditAmount, which scales the credit count
 * by multiplier, and getFormattedMessage, which puts that scaled amount into the message template.
 */
package com.obbelia.android.lib.model;

import com.obbelia.android.DebugLog;

import java.io.Serializable;

public class PaymentDetails implements Serializable {
    private String priceAmount;
    private String priceCurrency;
    private String priceCode;
    private boolean vatIncluded;
    private String displayText;
    private String productName;
    private String shortcode;
    private String keyword;
    /**
     * Kept as text. getCreditAmount parses it as an int, and getFormattedMessage searches for it
     * inside messageTemplate. It has a setter but no getter.
     */
    private String credits;
    private String creditLabel;
    /**
     * Read only through getFormattedMessage; there is no plain getter.
     */
    private String messageTemplate;
    private String redirectUrl;
    private String statusText;
    private String message;
    private boolean optinOptional;
    private String optinMoPattern;
    private String network;
    private String sku;
    private String paymentCode;
    /**
     * Defaults to 1.0, so getCreditAmount returns the parsed credits unchanged until setMultiplier
     * is called.
     */
    private double multiplier = 1.0D;
    /**
     * Defaults to true. When false, getCreditAmount returns the stored credits text and
     * getFormattedMessage returns the template untouched.
     */
    private boolean creditsEnabled = true;
    private String errorMessage;
    /**
     * Set by setCreditDescription and read back through getCreditsText.
     */
    private String creditDescription;
    private String optinShortcode;
    private String optinKeyword;
    private String optinMtPattern;
    /**
     * Set by setConfirmationPattern and read back through getConfirmPattern.
     */
    private String confirmPattern;
    private String failedPattern;

    public String getPriceAmount() {
        return priceAmount;
    }

    public void setPriceAmount(String s) {
        priceAmount = s;
    }

    public String getPriceCurrency() {
        return priceCurrency;
    }

    public void setPriceCurrency(String s) {
        priceCurrency = s;
    }

    public String getPriceCode() {
        return priceCode;
    }

    public void setPriceCode(String s) {
        priceCode = s;
    }

    public boolean isVatIncluded() {
        return vatIncluded;
    }

    public void setVatIncluded(boolean flag) {
        vatIncluded = flag;
    }

    public String getDisplayText() {
        return displayText;
    }

    public void setDisplayText(String s) {
        displayText = s;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String s) {
        productName = s;
    }

    public String getShortcode() {
        return shortcode;
    }

    public void setShortcode(String s) {
        shortcode = s;
    }

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String s) {
        keyword = s;
    }

    public void setCredits(String s) {
        credits = s;
    }

    public String getCreditLabel() {
        return creditLabel;
    }

    public void setCreditLabel(String s) {
        creditLabel = s;
    }

    public void setMessageTemplate(String s) {
        messageTemplate = s;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }

    public void setRedirectUrl(String s) {
        redirectUrl = s;
    }

    public String getStatusText() {
        return statusText;
    }

    public void setStatusText(String s) {
        statusText = s;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String s) {
        message = s;
    }

    public boolean isOptinOptional() {
        return optinOptional;
    }

    public void setOptinOptional(boolean flag) {
        optinOptional = flag;
    }

    @Override
    public String toString() {
        return null;
    }

    public void setOptinMoPattern(String s) {
        optinMoPattern = s;
    }

    public String getOptinMoPattern() {
        return optinMoPattern;
    }

    public void setNetwork(String s) {
        network = s;
    }

    public String getNetwork() {
        return network;
    }

    public void setSku(String s) {
        sku = s;
    }

    public String getSku() {
        return sku;
    }

    public void setPaymentCode(String s) {
        paymentCode = s;
    }

    public String getPaymentCode() {
        return paymentCode;
    }

    public void setMultiplier(double d) {
        multiplier = d;
    }

    public double getMultiplier() {
        return multiplier;
    }

    public boolean isCreditsEnabled() {
        return creditsEnabled;
    }

    public void setCreditsEnabled(boolean flag) {
        creditsEnabled = flag;
    }

    /**
     * Replaces the first match of credits in messageTemplate with the scaled amount. For example,
     * template "Get 10 coins" with credits "10" and multiplier 2.0 gives "Get 20 coins".
     * replaceFirst treats credits as a regular expression, and plain digits match literally. When
     * credits are disabled or credits is null, the template is returned unchanged.
     */
    public String getFormattedMessage() {
        String creditAmount;
        if (creditsEnabled && credits != null && (creditAmount = getCreditAmount()) != null) {
            return messageTemplate.replaceFirst(credits, creditAmount);
        }
        return messageTemplate;
    }

    /**
     * Multiplies the parsed credits by multiplier and floors the product: "10" with 1.5 gives
     * "15", and with 0.25 gives "2". Text that is not an int, including null, makes parseInt throw
     * NumberFormatException, and the raw credits value is returned instead.
     */
    public String getCreditAmount() {
        String creditAmount;
        if (creditsEnabled) {
            try {
                // Casting the floored double to int saturates at Integer.MAX_VALUE for very large
                // products.
                int amount = (int) Math.floor(multiplier * Integer.parseInt(credits));
                creditAmount = Integer.toString(amount);
            } catch (NumberFormatException e) {
                DebugLog.logInfo("Failed to parse credit amount.");
                creditAmount = credits;
            }
        } else {
            creditAmount = credits;
        }
        return creditAmount;
    }

    public void setErrorMessage(String s) {
        errorMessage = s;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setCreditDescription(String s) {
        creditDescription = s;
    }

    public String getCreditsText() {
        return creditDescription;
    }

    public void setOptinShortcode(String s) {
        optinShortcode = s;
    }

    public String getOptinShortcode() {
        return optinShortcode;
    }

    public void setOptinKeyword(String s) {
        optinKeyword = s;
    }

    public String getOptinKeyword() {
        return optinKeyword;
    }

    public void setOptinMtPattern(String s) {
        optinMtPattern = s;
    }

    public String getOptinMtPattern() {
        return optinMtPattern;
    }

    public void setConfirmationPattern(String s) {
        confirmPattern = s;
    }

    public String getConfirmPattern() {
        return confirmPattern;
    }

    public void setFailedPattern(String s) {
        failedPattern = s;
    }

    public String getFailedPattern() {
        return failedPattern;
    }
}

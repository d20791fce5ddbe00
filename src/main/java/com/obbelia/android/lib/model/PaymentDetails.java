package com.obbelia.android.lib.model;

import com.obbelia.android.DebugLog;

import java.io.Serializable;

public class PaymentDetails implements Serializable {
    private String serviceId;
    private String transactionId;
    private String currency;
    private boolean confirmed;
    private String productName;
    private String price;
    private String creditName;
    private String amount;
    private String credits;
    private String creditLabel;
    private String messageTemplate;
    private String redirectUrl;
    private String statusText;
    private String message;
    private boolean success;
    private String confirmUrl;
    private String network;
    private String sku;
    private String paymentCode;
    private double multiplier = 1.0D;
    private boolean creditsEnabled = true;
    private String errorMessage;
    private String creditDescription;
    private String optinShortcode;
    private String optinKeyword;
    private String optinMtPattern;
    private String confirmPattern;
    private String failedPattern;

    public String getServiceId() {
        return serviceId;
    }

    public void setServiceId(String s) {
        serviceId = s;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String s) {
        transactionId = s;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String s) {
        currency = s;
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    public void setConfirmed(boolean flag) {
        confirmed = flag;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String s) {
        productName = s;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String s) {
        price = s;
    }

    public String getCreditName() {
        return creditName;
    }

    public void setCreditName(String creditname) {
        creditName = creditname;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String s) {
        amount = s;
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

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean flag) {
        success = flag;
    }

    @Override
    public String toString() {
        return null;
    }

    public void setConfirmUrl(String s) {
        confirmUrl = s;
    }

    public String getConfirmUrl() {
        return confirmUrl;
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

    public String getFormattedMessage() {
        String creditAmount;
        if (creditsEnabled && credits != null && (creditAmount = getCreditAmount()) != null) {
            return messageTemplate.replaceFirst(credits, creditAmount);
        }
        return messageTemplate;
    }

    public String getCreditAmount() {
        String creditAmount;
        if (creditsEnabled) {
            try {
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

    public void setShortcode(String s) {
        optinShortcode = s;
    }

    public String getOptinShortcode() {
        return optinShortcode;
    }

    public void setKeyword(String s) {
        optinKeyword = s;
    }

    public String getOptinKeyword() {
        return optinKeyword;
    }

    public void setMtPattern(String s) {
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

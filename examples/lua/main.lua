-- Example: buys the non-consumable "Sword" through the plug-in, then asks whether it is paid.
-- Run it with the launcher named in README.md ("Start"), which plays the engine host.
local obbelia = require "plugin.obbelia"
local serviceId, appSecret = "service1", "secret1"

obbelia.setLoggingEnabled(true)
print("plugin version " .. obbelia.VERSION)

-- Once the payment is billed, asks whether "Sword" is paid.
local function findSword(billingStatus)
    if billingStatus == obbelia.BILLING_STATUS_BILLED then
        obbelia.findPayment({productName = "Sword", serviceId = serviceId, appSecret = appSecret}, function(result)
            print("findPayment: billingStatus=" .. result.billingStatus .. " productName=" .. result.productName
                    .. " serviceId=" .. result.serviceId)
            done = true
        end)
    end
end

-- Later status changes of payments (the SDK's status broadcasts) arrive here.
obbelia.setStatusCallback(function(event)
    print("status callback: billingStatus=" .. event.billingStatus .. " serviceId=" .. tostring(event.serviceId))
    findSword(event.billingStatus)
end)

obbelia.findService({serviceId = serviceId, appSecret = appSecret, timeout = 5000}, function(service)
    print("findService: serviceStatus=" .. service.serviceStatus .. " serviceId=" .. service.serviceId)
    if service.serviceStatus ~= obbelia.SERVICE_STATUS_AVAILABLE then
        return
    end
    local request = obbelia.newPaymentRequest()
    request:setService(serviceId, appSecret)
    request:setConsumable(false)
    request:setProductName("Sword")
    request:setDisplayString("A sharp sword")
    request:setPriceAmount("0.99")
    request:setPriceCurrency("EUR")
    request:setCreditsMultiplier(1)
    request:setIcon(-1)
    print("newPaymentRequest: productName=" .. request.productName .. " price=" .. request.priceAmount .. " "
            .. request.priceCurrency .. " consumable=" .. tostring(request.consumable))
    obbelia.makePayment(request, function(result)
        print("makePayment: billingStatus=" .. result.billingStatus .. " productName=" .. tostring(result.productName))
        paid = true
        findSword(result.billingStatus)
    end)
end)

package plugin.obbelia;

/**
 * Result of a native findService, handed to the native side as an opaque handle.
 */
class ServiceResponse {

    final String serviceId;
    final int serviceStatus;

    ServiceResponse(String serviceId, int serviceStatus) {
        this.serviceId = serviceId;
        this.serviceStatus = serviceStatus;
    }

}

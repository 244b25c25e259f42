package eu.ixtetro.BillingTools;

/**
 * The outcome of a billing operation: the store's response code (see the RESPONSE_* constants
 * of BillingService) and a message for the log.
 */
public class BillingResult {

    private final int response;
    private final String message;

    BillingResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        // Only RESPONSE_OK counts as success. A user cancel is a failure like any error.
        return response == BillingService.RESPONSE_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return message + " (response " + response + ")";
    }
}

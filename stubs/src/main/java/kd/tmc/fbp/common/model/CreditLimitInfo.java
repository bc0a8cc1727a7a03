package kd.tmc.fbp.common.model;

/**
 * Stand-in for the treasury base module: the answer of the credit-line service.
 */
public class CreditLimitInfo {
    private final boolean success;
    private final String message;

    public CreditLimitInfo(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}

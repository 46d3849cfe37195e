/*
 * Stand-in for com.jalsavan.iabutil.IabException (the In-app Billing v3 helper's exception; the
 * Play store is not here). Thrown by IabHelper.queryInventory; carries the failing IabResult.
 */
package com.jalsavan.iabutil;

public class IabException extends Exception {
    private static final long serialVersionUID = 1L;

    private final IabResult result;

    public IabException(IabResult result) {
        this(result, null);
    }

    public IabException(int response, String message) {
        this(new IabResult(response, message));
    }

    public IabException(IabResult result, Exception cause) {
        super(result.getMessage(), cause);
        this.result = result;
    }

    public IabResult getResult() {
        return result;
    }
}

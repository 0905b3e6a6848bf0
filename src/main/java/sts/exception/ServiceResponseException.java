/*
 * Checked exception that carries a service response code; it can also be marked as an STS URL
 * request failure for a given service id.
 */
package sts.exception;

public class ServiceResponseException extends Exception {
    public final int responseCode;
    public boolean isStsUrlRequestError = false;
    public String serviceId;

    public ServiceResponseException(int responseCode, String message) {
        super(message);
        this.responseCode = responseCode;
    }

    public void stsUrlRequestError(String serviceId) {
        this.serviceId = serviceId;
        this.isStsUrlRequestError = true;
    }

    @Override
    public String toString() {
        // E.g. code 500 with the mark set yields the code line, then the service id line, then the
        // standard exception text.
        String errorMessage = "response code: " + responseCode + "\n";
        if(isStsUrlRequestError) {
            errorMessage += serviceId + " sts url request error \n";
        }
        return errorMessage + super.toString();
    }
}

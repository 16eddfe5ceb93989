/* Stand-in for the ad-mediation SDK's error, which cannot be had here: it carries a message. */
package aderror;

public class AdError {
    private final String errorMessage;

    public AdError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}

/*
 * Carries a request type together with an optional Android Intent and a source tag, so callers can
 * pass all three as one object. The type is one of upgrade, action or finish.
 */
package dalvovia.com.spokeomobile.data.model;

import android.content.Intent;

public class IntentRequest {
    private Intent intent;
    private RequestType requestType;
    private String source;

    /**
     * Leaves intent and source null; afterwards only source can change, because the other two
     * setters are private.
     */
    public IntentRequest(RequestType requestType) {
        this.setRequestType(requestType);
    }

    private void setIntent(Intent intent) {
        this.intent = intent;
    }

    public Intent getIntent() {
        return this.intent;
    }

    public RequestType getRequestType() {
        return this.requestType;
    }

    private void setRequestType(RequestType requestType) {
        this.requestType = requestType;
    }

    public IntentRequest(Intent intent, RequestType requestType, String source) {
        this.setIntent(intent);
        this.setRequestType(requestType);
        this.setSource(source);
    }

    public String getSource() {
        return this.source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public enum RequestType {
        upgrade,
        action,
        finish
    }
}

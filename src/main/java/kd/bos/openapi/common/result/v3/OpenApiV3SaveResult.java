/*
 * The reply of a V3 save: one result per record and the summary.
 */
package kd.bos.openapi.common.result.v3;

import java.io.Serializable;
import java.util.List;

public class OpenApiV3SaveResult implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * One entry per record of the request; each entry's index ties it back to that record's
     * position.
     */
    private List<OpenApiV3SaveItemResult> results;
    /**
     * Set apart from results; both setters only store what they get, so whoever builds the reply
     * fills both.
     */
    private OpenApiV3SaveSummary summary;

    public List<OpenApiV3SaveItemResult> getResults() {
        return results;
    }

    public void setResults(List<OpenApiV3SaveItemResult> results) {
        this.results = results;
    }

    public OpenApiV3SaveSummary getSummary() {
        return summary;
    }

    public void setSummary(OpenApiV3SaveSummary summary) {
        this.summary = summary;
    }
}

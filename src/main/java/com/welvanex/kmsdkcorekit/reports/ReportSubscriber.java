package com.welvanex.kmsdkcorekit.reports;

/**
 * A report subscriber interface.
 * <br><br>
 * See {@link ReportManager}.
 *
 */
public interface ReportSubscriber {

    /**
     * Method to notify subscriber about a new report.
     *
     * Note that it is not recommended to modify a report in place.
     *
     * @param report report to dispatch
     */
    void handleReport(Report report);
}

/*
 * Carries no data: the constructor ignores its builder, which has no fields.
 */
package app.weather;

public final class ReportSummary {
    public ReportSummary(ReportSummaryBuilder builder) {
    }

    public static final class ReportSummaryBuilder {
    }
}

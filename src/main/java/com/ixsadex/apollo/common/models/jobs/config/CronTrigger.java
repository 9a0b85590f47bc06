/*
 * Defines the job trigger that fires on a crontab expression, named "cron" for JSON and schema
 * use. Jackson builds it through the annotated constructor: the enabled flag goes to the
 * superclass and the expression is kept as given. equals and hashCode combine the inherited state
 * with the expression, and both treat a null expression safely.
 */
package com.ixsadex.apollo.common.models.jobs.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.ixsadex.apollo.pipeline.schema.Annotations;

/**
 * This literal and TYPE, which getType() returns, must stay the same string.
 */
@JsonTypeName("cron")
@Annotations.Schema(
    title = "Cron String",
    description = "Schedule a job in crontab format",
    type = CronTrigger.TYPE
)
public class CronTrigger extends TimeBasedTrigger {
    public static final String TYPE = "cron";

    @Annotations.SchemaProperty(
            title = "Crontab expression",
            description = "See http://www.quartz-scheduler.org/documentation/quartz-1.x/tutorials/crontrigger for more info",
            required = true,
            defaultValue = "0 15 10 ? * MON-FRI"
    )
    private final String expression;

    /**
     * If a JSON field is absent, its parameter arrives as null. No check is made on the expression
     * here.
     */
    @JsonCreator
    public CronTrigger(@JsonProperty("enabled") Boolean enabled,
                       @JsonProperty("expression") String expression) {
        super(enabled);

        this.expression = expression;
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @JsonProperty("expression")
    public String getExpression() {
        return expression;
    }

    @Override
    public String toString() {
        // Only the expression is printed, not the inherited enabled state.
        return "CronTrigger{" +
            "expression='" + expression + '\'' +
            '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;

        if (!(o instanceof CronTrigger)) return false;
        // Two triggers are equal only if their inherited state also matches.
        if (!super.equals(o)) return false;

        CronTrigger that = (CronTrigger) o;

        // Two null expressions count as equal.
        return getExpression() != null ? getExpression().equals(that.getExpression()) : that.getExpression() == null;

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // A null expression adds 0, so hashCode agrees with equals.
        result = 31 * result + (getExpression() != null ? getExpression().hashCode() : 0);
        return result;
    }
}

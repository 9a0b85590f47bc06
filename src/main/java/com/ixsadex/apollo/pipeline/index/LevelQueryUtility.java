/*
 * Turns a log4j level name into a query clause on level_s that matches that level and every more
 * severe one, or gives no clause for the lowest levels.
 */
package com.ixsadex.apollo.pipeline.index;

import com.google.common.base.Optional;

import javax.annotation.Nullable;

import org.apache.log4j.Level;

public class LevelQueryUtility {
    public static Optional<String> getLevelQuery(@Nullable String levelStr) {
        if (levelStr == null || levelStr.isEmpty()) {
            levelStr = Level.DEBUG.toString();
        }

        // Null or empty input becomes DEBUG, and log4j's toLevel also falls back to DEBUG for
        // unrecognized names.
        Level level = Level.toLevel(levelStr.toUpperCase());

        Optional<String> levelStringOpt;
        // TRACE and ALL would match every level, so no filter clause is returned.
        if (level.equals(Level.TRACE) || level.equals(Level.ALL)) {
            levelStringOpt = Optional.absent();
        } else {
            StringBuilder levelStringBuilder = new StringBuilder();
            levelStringBuilder.append("level_s:(FATAL");
            Level[] levels = new Level[]{Level.DEBUG, Level.INFO, Level.WARN, Level.ERROR};
            for (Level levelIt : levels) {
                // FATAL is always included. For example, WARN adds WARN and ERROR, giving
                // "level_s:(FATAL OR WARN OR ERROR)".
                if (levelIt.isGreaterOrEqual(level)) {
                    levelStringBuilder.append(" OR ").append(levelIt.toString());
                }
            }
            levelStringBuilder.append(")");
            levelStringOpt = Optional.of(levelStringBuilder.toString());
        }
        return levelStringOpt;
    }
}

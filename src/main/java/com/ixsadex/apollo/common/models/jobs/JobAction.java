package com.ixsadex.apollo.common.models.jobs;

/** What a client asks the job controller to do with a job. */
public enum JobAction {
  START, PAUSE, ABORT
}
